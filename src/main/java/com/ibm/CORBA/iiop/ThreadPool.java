package com.ibm.CORBA.iiop;

/**
 * The ThreadPool plugin: runs units of work on worker threads.
 */
public interface ThreadPool extends Plugin {

    /**
     * Runs the work unit on a worker thread of the pool.
     */
    void startWorkerThread(WorkUnit workUnit);

    /**
     * Stops the pool's worker threads once their current work is done.
     */
    void cleanup();
}
