package com.ibm.rmi.poa;

import com.ibm.rmi.iiop.ORB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * A POA manager: the processing state of the POAs it manages.
 */
public class POAManagerImpl extends LocalObject implements POAManager {

    /** The POA managers of each ORB. */
    private static final Map<ORB, List<POAManagerImpl>> managers =
        new WeakHashMap<ORB, List<POAManagerImpl>>();

    protected final ORB orb;

    public POAManagerImpl(ORB orb) {
        this.orb = orb;
        synchronized (managers) {
            managers.computeIfAbsent(orb, o -> new ArrayList<POAManagerImpl>()).add(this);
        }
    }

    /**
     * Deactivates the ORB's POA managers as the ORB shuts down.
     */
    public static void shutdown(ORB orb, boolean waitForCompletion) {
        List<POAManagerImpl> list;
        synchronized (managers) {
            list = managers.remove(orb);
        }
        if (list != null) {
            for (POAManagerImpl manager : list) {
                try {
                    manager.deactivate(true, waitForCompletion);
                } catch (AdapterInactive e) {
                    // already inactive
                }
            }
        }
    }

    // filled by: The RootPOA: POAImpl, POAManagerImpl, DelegateImpl, POACurrent
    public void activate() throws AdapterInactive { throw new NO_IMPLEMENT(); }
    public void hold_requests(boolean waitForCompletion) throws AdapterInactive { throw new NO_IMPLEMENT(); }
    public void discard_requests(boolean waitForCompletion) throws AdapterInactive { throw new NO_IMPLEMENT(); }
    public void deactivate(boolean etherealize, boolean waitForCompletion) throws AdapterInactive { throw new NO_IMPLEMENT(); }
    public State get_state() { throw new NO_IMPLEMENT(); }
}
