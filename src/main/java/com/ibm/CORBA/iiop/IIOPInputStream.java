package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * A GIOP message received on a connection.
 */
public abstract class IIOPInputStream extends CDRInputStream {

    protected IIOPInputStream(com.ibm.rmi.iiop.ORB orb, byte[] buf, int count,
                              boolean littleEndian, int major, int minor) {
        super(orb, buf, count, littleEndian, major, minor);
    }

    /**
     * @return the connection the message came in on
     */
    public abstract Connection getConnection();
}
