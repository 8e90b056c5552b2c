package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Runs a deferred DII request on its own thread.
 */
public class AsynchInvoke implements Runnable {

    // filled by: Dynamic invocation: DII requests and DynamicImplementation servants
    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyOrb) { throw new NO_IMPLEMENT(); }
    public void run() { throw new NO_IMPLEMENT(); }
}
