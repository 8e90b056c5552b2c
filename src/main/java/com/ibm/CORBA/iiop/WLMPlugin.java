package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.SystemException;

/**
 * Workload management plugin, handed in by a hosting server: chooses the
 * target of each request and where to fail over.
 */
public interface WLMPlugin extends Plugin {

    /**
     * @return true if the plugin manages requests made through the delegate
     */
    boolean initialize(ClientDelegate delegate, IOR ior);

    /**
     * @return the IOR to send the next request to
     */
    IOR getNextTarget(ClientDelegate delegate, IOR ior);

    /**
     * @return the IOR to retry on after the exception, or null to give up
     */
    IOR handleRemoteException(ClientDelegate delegate, IOR ior, SystemException exception);

    /**
     * Called when an invocation on the IOR has completed.
     */
    void postInvoke(ClientDelegate delegate, IOR ior);
}
