package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A GIOP message to be sent on a connection.
 */
public class IIOPOutputStream extends com.ibm.CORBA.iiop.IIOPOutputStream {

    /**
     * A write to a socket took longer than com.ibm.CORBA.SocketWriteTimeout.
     */
    public static class SocketWriteTimeOutException extends java.io.IOException {

        public SocketWriteTimeOutException(String message) {
            super(message);
        }
    }

    // filled by: Remote invocation over IIOP: GIOP messages, connections, reader threads, dispatch, bootstrap, example
    public IIOPOutputStream(ORB orb, Connection connection) { this(orb, connection, (byte) 1, orb.getMaxGIOPMinor()); }
    public IIOPOutputStream(ORB orb, Connection connection, byte major, byte minor) { super(orb, major, minor); throw new NO_IMPLEMENT(); }
}
