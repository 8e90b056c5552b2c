package com.ibm.rmi;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.corba.INSRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Maps subcontract ids to the ORB's server subcontracts.
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {

    protected final ORB orb;

    protected final Map<Integer, ServerSubcontract> serverSubcontracts =
        new ConcurrentHashMap<Integer, ServerSubcontract>();

    protected INSRegistry insRegistry;

    public SubcontractRegistry(ORB orb) {
        this.orb = orb;
    }

    /**
     * Registers ServerDelegate as subcontract 0, unless a subcontract
     * plugin has registered one of its own there.
     */
    public void registerDefaultSubcontracts() {
        serverSubcontracts.putIfAbsent(0, new ServerDelegate(orb));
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

    // filled by: Object references: IOR, profiles, object keys, corbaloc and corbaname, connect and disconnect
    public ServerSubcontract getServerSubcontract(ObjectKey key) { throw new NO_IMPLEMENT(); }
    public boolean registerServerSubcontract(String id, int serverScId, int serverId) { throw new NO_IMPLEMENT(); }
}
