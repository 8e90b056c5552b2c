package com.ibm.CORBA.iiop;

/**
 * A connection of the ORB to a remote host and port.
 */
public interface ORBConnection {
}
