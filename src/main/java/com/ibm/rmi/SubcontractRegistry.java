package com.ibm.rmi;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.INSRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


/**
 * Maps subcontract ids to the ORB's server subcontracts.
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {

    protected final ORB orb;

    protected final Map<Integer, ServerSubcontract> serverSubcontracts =
        new ConcurrentHashMap<Integer, ServerSubcontract>();

    protected INSRegistry insRegistry;

    protected ServerSubcontract bootstrapServer;

    public SubcontractRegistry(ORB orb) {
        this.orb = orb;
        insRegistry = new INSRegistry(orb);
    }

    /**
     * Registers ServerDelegate as subcontract 0, for connected objects, and
     * as subcontract 1, for registered ones, unless a subcontract plugin has
     * registered one of its own there.
     */
    public void registerDefaultSubcontracts() {
        // putIfAbsent keeps any subcontract a plugin registered at 0 or 1 before this runs.
        serverSubcontracts.putIfAbsent(0, new ServerDelegate(orb));
        serverSubcontracts.putIfAbsent(1, new ServerDelegate(orb, 1));
    }

    public ServerSubcontract getServerSubcontract(int id) {
        return serverSubcontracts.get(id);
    }

    /**
     * Sets the registry of the published INS services, which serves the
     * object keys that are INS names.
     */
    public void setINSRegistry(INSRegistry insRegistry) {
        this.insRegistry = insRegistry;
    }

    public INSRegistry getINSRegistry() {
        return insRegistry;
    }

    /**
     * Sets the bootstrap server, which serves the key INIT.
     */
    public void setBootstrapServer(ServerSubcontract server) {
        bootstrapServer = server;
    }

    /**
     * @return the subcontract of the key's subcontract id, the bootstrap
     *         server for INIT, or the INS registry for the name of an INS
     *         service; null if there is none
     */
    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        // Only com.ibm.rmi.ObjectKey keys can be looked up; any other ObjectKey throws
        // ClassCastException.
        com.ibm.rmi.ObjectKey k = (com.ibm.rmi.ObjectKey) key;
        if (!k.isINSKey()) {
            // Null when no subcontract is registered under the key's subcontract id.
            return serverSubcontracts.get(k.getSubcontractId());
        }
        // The INS key INIT goes to the bootstrap server only if one is set. Otherwise, and for
        // every other INS name, the INS registry answers, which is null if it was set to null.
        return bootstrapServer != null && "INIT".equals(k.toString()) ? bootstrapServer : insRegistry;
    }

    /**
     * Registers an instance of the ServerSubcontract class named id, made
     * with the ORB, as subcontract serverScId of this ORB's server.
     *
     * @return false if serverId is not this ORB's server id, the class
     *         cannot be made or the subcontract id is taken
     */
    public boolean registerServerSubcontract(String id, int serverScId, int serverId) {
        // A subcontract for another server id is refused without loading its class.
        if (serverId != orb.getServerId()) {
            return false;
        }
        try {
            // The class is loaded through the context class loader, so a class seen only by the
            // calling application can be found.
            Class c = Class.forName(id, true, Thread.currentThread().getContextClassLoader());
            ServerSubcontract sc = (ServerSubcontract) c.getConstructor(ORB.class).newInstance(orb);
            // A second registration of the same id fails and keeps the first subcontract.
            return serverSubcontracts.putIfAbsent(serverScId, sc) == null;
        } catch (Exception e) {
            // Any failure to load, cast or construct the class is traced and reported as false.
            Trc.ffdc(e, SubcontractRegistry.class.getName(), "registerServerSubcontract");
            return false;
        }
    }
}
