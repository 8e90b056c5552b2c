package com.ibm.CORBA.iiop;

/**
 * A unit of work that the ThreadPool runs on one of its worker threads.
 */
public interface WorkUnit {

    /**
     * Does the work; called on the worker thread.
     */
    void doWork();
}
