package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Reads the GIOP messages that arrive on one connection, until it is shut
 * down.
 */
public class ReaderThread extends Thread {

    /** Set to stop the reader. */
    public volatile boolean shutdown = false;

    protected final ORBConnection connection;

    public ReaderThread(ThreadGroup group, ORBConnection connection, String name) {
        super(group, name + "RT");
        this.connection = connection;
    }

    public ReaderThread(ORBConnection connection, String name) {
        super(name + "RT");
        this.connection = connection;
    }

    // filled by: Remote invocation over IIOP: GIOP messages, connections, reader threads, dispatch, bootstrap, example
    public void run() { throw new NO_IMPLEMENT(); }
}
