package com.ibm.rmi;

import com.ibm.rmi.iiop.TransportInterface;

/**
 * The root of the ORB classes.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {

    /** The ORB's interoperability settings. */
    protected Interop interop;

    /**
     * @return the transport the ORB listens and connects with
     */
    public abstract TransportInterface getTransport();

    /**
     * Chooses the transport from the ORB's transport policy.
     */
    public abstract void setTransportMode();

    /**
     * @return true if the transport is the TCP/IP channel framework
     */
    public abstract boolean useChannelFramework();
}
