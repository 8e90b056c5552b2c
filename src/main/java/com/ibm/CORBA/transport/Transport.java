package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

/**
 * The transport plugin: the sockets of the ORB's listeners and connections.
 */
public interface Transport extends Plugin {

    /**
     * Closes every socket the transport has opened.
     */
    void shutdown();
}
