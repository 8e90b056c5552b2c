package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The transport plugin: the sockets of the ORB's listeners and connections.
 */
public interface Transport extends Plugin {

    /**
     * @param host the address to listen on, or null for all of this host's
     * @param port the port, or 0 for one the system assigns
     * @param backlog the queue depth, or 0 for the system's default
     */
    ServerSocket createServerSocket(String host, int port, int backlog) throws IOException;

    /**
     * @param timeout the connect timeout in milliseconds, or 0 for none
     */
    Socket createSocket(String host, int port, int timeout) throws IOException;

    /**
     * Closes every socket the transport has opened.
     */
    void shutdown();
}
