package com.ibm.rmi.corba;

/**
 * Runs a deferred DII request on its own thread, then tells the request,
 * and the ORB if asked, that its reply has come.
 */
public class AsynchInvoke implements Runnable {

    private final ORB orb;

    private final RequestImpl request;

    private final boolean notifyOrb;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyOrb) {
        this.orb = orb;
        this.request = request;
        this.notifyOrb = notifyOrb;
        // The request is marked deferred when this task is made, before any thread runs it.
        request.deferred();
    }

    public void run() {
        try {
            request.invoke();
        } finally {
            // Runs even when invoke throws, so the request is always marked completed.
            request.completed();
            if (notifyOrb) {
                orb.notifyResponse();
            }
        }
    }
}
