package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.Connection;

/**
 * Reads the GIOP messages that arrive on one connection, until it is shut
 * down or the connection fails.
 */
public class ReaderThread extends Thread {

    /** Set to stop the reader. */
    public volatile boolean shutdown = false;

    protected final ORBConnection connection;

    public ReaderThread(ThreadGroup group, ORBConnection connection, String name) {
        // The thread name joins the given name, "RT=" and the connection, so a thread dump shows
        // which connection each reader serves.
        super(group, name + "RT=" + connection);
        this.connection = connection;
    }

    public ReaderThread(ORBConnection connection, String name) {
        super(name + "RT=" + connection);
        this.connection = connection;
    }

    public void run() {
        Connection c = (Connection) connection;
        while (!shutdown) {
            try {
                c.readMessage();
            } catch (Exception e) {
                // Once shut down, a failed read is the expected end of a closed connection, so it
                // is not traced.
                if (!shutdown) {
                    Trc.info(e, ReaderThread.class.getName(), "run");
                }
                c.close();
                return;
            }
        }
    }

    /**
     * A reader that is shut down is blocked in a read of its connection's
     * socket, which an interrupt does not end: the connection is closed too.
     */
    public void interrupt() {
        super.interrupt();
        // A plain interrupt leaves the connection open; only a reader marked shut down closes it.
        if (shutdown) {
            ((Connection) connection).close();
        }
    }
}
