package com.ibm.CORBA.iiop;

/**
 * A GIOP message to be sent on a connection.
 */
public abstract class IIOPOutputStream extends CDROutputStream {

    /**
     * Passes the ORB and both version numbers to CDROutputStream unchanged.
     */
    protected IIOPOutputStream(com.ibm.rmi.iiop.ORB orb, byte major, byte minor) {
        super(orb, major, minor);
    }
}
