/*
 * Opens TCP server sockets and client sockets for the ORB, and records each one in a list guarded
 * by the instance lock, so that shutdown can close them all together.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.Transport;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The default Transport plugin: plain TCP sockets.
 */
public class TransportImpl implements Transport {

    protected ORB orb;

    /** The server sockets and sockets opened, until shutdown. */
    protected final List<Closeable> sockets = new ArrayList<Closeable>();

    public void init(ORB orb) {
        this.orb = orb;
    }

    public synchronized ServerSocket createServerSocket(String host, int port, int backlog)
        throws IOException {
        ServerSocket s = new ServerSocket();
        // A null host binds the wildcard address, so the server accepts on every local interface;
        // a backlog of 0 or less lets the platform pick the queue length.
        s.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port),
               backlog);
        sockets.add(s);
        return s;
    }

    public synchronized Socket createSocket(String host, int port, int timeout)
        throws IOException {
        Socket s = new Socket();
        // The timeout is in milliseconds, and 0 waits without limit; a failed connect throws
        // before the socket is recorded.
        s.connect(new InetSocketAddress(host, port), timeout);
        // Disables Nagle's algorithm, so that small messages are sent at once rather than held
        // back to be combined.
        s.setTcpNoDelay(true);
        sockets.add(s);
        return s;
    }

    public synchronized void shutdown() {
        for (Closeable s : sockets) {
            try {
                // A close that fails is ignored, so that the remaining sockets still get closed.
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        sockets.clear();
    }
}
