package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.Transport;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The default Transport plugin: plain TCP sockets.
 */
public class TransportImpl implements Transport {

    protected ORB orb;

    /** The server sockets and sockets opened, until they are closed. */
    protected final List<Closeable> sockets = new ArrayList<Closeable>();

    public void init(ORB orb) {
        this.orb = orb;
    }

    public synchronized void shutdown() {
        for (Closeable s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        sockets.clear();
    }
}
