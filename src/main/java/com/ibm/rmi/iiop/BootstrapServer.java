package com.ibm.rmi.iiop;

import java.util.Properties;

/**
 * The bootstrap server of an ORB: answers other ORBs' requests for the
 * ORB's initial references, on the ORB's listener or on a port of its own.
 */
public class BootstrapServer {

    protected final ORB orb;

    /** The port of its own, or 0 to use the ORB's listener. */
    protected final int port;

    protected final Properties properties;

    /**
     * A bootstrap server on the ORB's listener.
     */
    public BootstrapServer(ORB orb, Properties properties) {
        this(orb, 0, properties);
    }

    public BootstrapServer(ORB orb, int port, Properties properties) {
        this.orb = orb;
        this.port = port;
        this.properties = properties;
    }
}
