/*
 * Keeps the processing state shared by the POAs this manager manages, and gates each request on
 * it. The subcontract's dispatch brackets a request with enter and exit, which count the running
 * requests. The public state calls change the state through setState. Every manager is registered
 * under its ORB when built, so that shutdown can deactivate them all. The state and count are
 * guarded by the instance monitor, and wait/notifyAll link request threads with state changes.
 */
package com.ibm.rmi.poa;

import com.ibm.rmi.iiop.ORB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * A POA manager: the processing state of the POAs it manages, HOLDING
 * until it is activated.
 */
public class POAManagerImpl extends LocalObject implements POAManager {

    /** The POA managers of each ORB. */
    private static final Map<ORB, List<POAManagerImpl>> managers =
        new WeakHashMap<ORB, List<POAManagerImpl>>();

    protected final ORB orb;

    /**
     * New managers start holding, so requests wait in enter until activate is called.
     */
    private State state = State.HOLDING;

    /** The requests being dispatched. */
    private int running = 0;

    public POAManagerImpl(ORB orb) {
        this.orb = orb;
        synchronized (managers) {
            // WeakHashMap does not keep an ORB alive, and it is not synchronized, hence the lock
            // around every access.
            managers.computeIfAbsent(orb, o -> new ArrayList<POAManagerImpl>()).add(this);
        }
    }

    /**
     * Deactivates the ORB's POA managers as the ORB shuts down.
     */
    public static void shutdown(ORB orb, boolean waitForCompletion) {
        List<POAManagerImpl> list;
        synchronized (managers) {
            // The list is removed under the lock but deactivated outside it, so the map lock is
            // never held while deactivate waits for running requests.
            list = managers.remove(orb);
        }
        if (list != null) {
            for (POAManagerImpl manager : list) {
                try {
                    // An already inactive manager throws AdapterInactive; ignoring it lets the
                    // remaining managers still be deactivated.
                    manager.deactivate(true, waitForCompletion);
                } catch (AdapterInactive e) {
                    // already inactive
                }
            }
        }
    }

    /**
     * Lets a request through: it waits while requests are held, and fails
     * with TRANSIENT while they are discarded, OBJ_ADAPTER once inactive.
     */
    synchronized void enter() {
        // A loop rather than an if, because notifyAll also fires from exit, so the state must be
        // checked again after each wake.
        while (state == State.HOLDING) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TRANSIENT("Interrupted while requests are held", 1330446337,
                                    CompletionStatus.COMPLETED_NO);
            }
        }
        if (state == State.DISCARDING) {
            throw new TRANSIENT("The POA manager discards requests", 1330446337,
                                CompletionStatus.COMPLETED_NO);
        }
        if (state == State.INACTIVE) {
            throw new OBJ_ADAPTER("The POA manager is inactive", 1330446337,
                                  CompletionStatus.COMPLETED_NO);
        }
        // Counted only once the request is let through; each successful enter must be matched by
        // one exit, as dispatch does in a finally.
        running++;
    }

    synchronized void exit() {
        running--;
        // Wakes any setState call waiting for running to reach zero.
        notifyAll();
    }

    private synchronized void setState(State newState, boolean waitForCompletion)
        throws AdapterInactive {
        // INACTIVE is final: once deactivated, every later state change throws AdapterInactive.
        if (state == State.INACTIVE) {
            throw new AdapterInactive();
        }
        state = newState;
        // Wakes threads held in enter so they check the new state: ACTIVE lets them through,
        // DISCARDING makes them fail with TRANSIENT.
        notifyAll();
        if (waitForCompletion) {
            // A thread inside a request is itself counted in running, so its wait here could never
            // end.
            if (POACurrent.current() != null) {
                throw new BAD_INV_ORDER("Cannot wait for the requests within one", 1330446339,
                                        CompletionStatus.COMPLETED_NO);
            }
            while (running > 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // On interrupt it stops waiting, keeps the new state and restores the
                    // interrupt flag.
                    return;
                }
            }
        }
    }

    public void activate() throws AdapterInactive {
        setState(State.ACTIVE, false);
    }

    public void hold_requests(boolean waitForCompletion) throws AdapterInactive {
        setState(State.HOLDING, waitForCompletion);
    }

    public void discard_requests(boolean waitForCompletion) throws AdapterInactive {
        setState(State.DISCARDING, waitForCompletion);
    }

    public void deactivate(boolean etherealize, boolean waitForCompletion) throws AdapterInactive {
        setState(State.INACTIVE, waitForCompletion);
    }

    public synchronized State get_state() {
        return state;
    }
}
