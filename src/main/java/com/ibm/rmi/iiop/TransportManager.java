package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.Profile;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * The pluggable transport of an ORB: its listeners and connections, made
 * with the Transport plugin. There is one outgoing connection for each
 * remote host and port; a listener starts when the first object is
 * connected, unless a listener port is set.
 */
public class TransportManager implements TransportInterface {

    private static final String CLASS = TransportManager.class.getName();

    protected final ORB orb;

    final GIOPImpl giop;

    protected Transport transport;

    /** The listeners, by the port they listen on. */
    private final Map<Integer, ServerSocket> listeners = new LinkedHashMap<Integer, ServerSocket>();

    /** The outgoing connections, by remote host and port. */
    private final Map<String, Connection> outgoing = new HashMap<String, Connection>();

    /**
     * Every open connection, accepted or outgoing; shutdown closes all of them.
     */
    private final List<Connection> connections = new ArrayList<Connection>();

    public TransportManager(ORB orb, GIOPImpl giop) {
        this.orb = orb;
        this.giop = giop;
    }

    public synchronized void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * Starts the listener on the ORB's listener port.
     */
    public void initTransports() {
        createListener(orb.getListenerPort());
    }

    /**
     * Listens on the port, on the ORB's host if one was named, else on all
     * of this host's addresses.
     */
    public synchronized void createListener(int port) {
        final ServerSocket server;
        try {
            server = transport.createServerSocket(orb.getUserSpecifiedLocalHost(), port,
                                                  orb.getSocketQueueDepth());
        } catch (IOException e) {
            COMM_FAILURE f = new COMM_FAILURE("Cannot listen on port " + port + ": " + e,
                                              1229124370, CompletionStatus.COMPLETED_NO);
            f.initCause(e);
            throw f;
        }
        // Keyed by the port the socket is bound to, which is also the port getServerIIOPProfile
        // puts into the profile.
        listeners.put(server.getLocalPort(), server);
        Thread acceptor = new Thread(orb.threadGroup(), () -> accept(server),
            "P=" + ORB.orbLoadTime + ":O=" + orb.thisInstanceNumber + ":LT=" + server.getLocalPort());
        // A daemon thread, so an idle listener does not keep the JVM running.
        acceptor.setDaemon(true);
        acceptor.start();
        Trc.info("Listening on port ", Trc.str(server.getLocalPort()), CLASS, "createListener");
    }

    private void accept(ServerSocket server) {
        // Closing the socket in destroyListener or shutdown makes accept throw; that is traced,
        // and this check then ends the loop.
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                // Nagle's algorithm is turned off, so small GIOP messages are sent at once.
                socket.setTcpNoDelay(true);
                Connection c = new Connection(orb, this, socket, true);
                synchronized (this) {
                    connections.add(c);
                }
                // Started after it is registered, so shutdown always sees a running connection.
                c.start();
            } catch (IOException e) {
                Trc.info(e, CLASS, "accept");
            }
        }
    }

    public void destroyListener(int port) {
        ServerSocket server;
        synchronized (this) {
            // The listener is taken out under the lock but closed outside it.
            server = listeners.remove(port);
        }
        close(server);
    }

    private static void close(ServerSocket server) {
        try {
            // No listener on the port gives null here, and nothing happens.
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // closed anyway
        }
    }

    /**
     * @return the profile of this server, listening first if it does not
     *         yet: the ORB's host, the listener's port, its highest GIOP
     *         version and code sets, the components of the IOR interceptors,
     *         and no object key
     */
    public Profile getServerIIOPProfile() {
        int port;
        synchronized (this) {
            // listeners is a LinkedHashMap, so the profile always names the port of the first
            // listener still open.
            if (listeners.isEmpty()) {
                // createListener takes the same lock, so holding it here is allowed.
                createListener(orb.getListenerPort());
            }
            port = listeners.keySet().iterator().next();
        }
        Profile profile = new Profile((byte) 1, orb.getMaxGIOPMinor(), orb.getORBServerHost(), port,
            new byte[0], (com.ibm.rmi.CodeSetComponentInfo) orb.getCodeSetComponentInfo());
        ((com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager()).establishComponents(profile);
        return profile;
    }

    /**
     * @return the connection to the host and port, connecting if need be
     * @throws COMM_FAILURE if the connection cannot be made
     */
    Connection getConnection(String host, int port) {
        // The map key, for example "host:900".
        String key = host + ":" + port;
        synchronized (this) {
            Connection c = outgoing.get(key);
            if (c != null && !c.isClosed()) {
                return c;
            }
        }
        Connection c;
        // The connect runs without the lock, so a slow connect does not block other connections or
        // shutdown.
        try {
            c = new Connection(orb, this, transport.createSocket(host, port, orb.getConnectTimeout()),
                               false);
        } catch (IOException e) {
            COMM_FAILURE f = new COMM_FAILURE("Cannot connect to " + key + ": " + e, 1229124368,
                                              CompletionStatus.COMPLETED_NO);
            f.initCause(e);
            throw f;
        }
        synchronized (this) {
            // Another thread may have connected to the same key meanwhile; its connection is kept
            // and this one closed, so each key maps to at most one open connection.
            Connection open = outgoing.get(key);
            if (open != null && !open.isClosed()) {
                c.close();
                return open;
            }
            outgoing.put(key, c);
            connections.add(c);
        }
        c.start();
        return c;
    }

    /**
     * After this, the next getConnection to the same host and port makes a new connection.
     */
    synchronized void remove(Connection c) {
        connections.remove(c);
        outgoing.values().remove(c);
    }

    /**
     * Closes the listeners and the connections; the partners of accepted
     * connections are told with CloseConnection.
     */
    public void shutdown() {
        List<ServerSocket> servers;
        List<Connection> open;
        // Copies are taken under the lock and worked on without it, so remove can run while
        // connections close.
        synchronized (this) {
            servers = new ArrayList<ServerSocket>(listeners.values());
            listeners.clear();
            open = new ArrayList<Connection>(connections);
        }
        for (ServerSocket server : servers) {
            close(server);
        }
        for (Connection c : open) {
            // Only the server side of a connection sends CloseConnection, so outgoing connections
            // are just closed.
            if (c.accepted) {
                giop.sendMessage(c, IIOPOutputStream.CLOSE_CONNECTION);
            }
            c.close(CompletionStatus.COMPLETED_NO);
        }
        // transport is null if setTransport was never called.
        if (transport != null) {
            transport.shutdown();
        }
    }
}
