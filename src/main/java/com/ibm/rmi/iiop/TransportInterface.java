package com.ibm.rmi.iiop;

import com.ibm.rmi.Profile;

/**
 * The transport of the ORB: its listeners and connections.
 */
public interface TransportInterface {

    /**
     * Starts the listener on the ORB's listener port.
     */
    void initTransports();

    /**
     * Listens on the port and accepts connections on it until the listener is destroyed.
     */
    void createListener(int port);

    void destroyListener(int port);

    /**
     * @return the IIOP profile of this server: its host and listener port
     */
    Profile getServerIIOPProfile();

    /**
     * Closes the listeners and connections.
     */
    void shutdown();
}
