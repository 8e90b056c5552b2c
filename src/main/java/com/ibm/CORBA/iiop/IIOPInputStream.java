package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * A GIOP message received on a connection.
 */
public abstract class IIOPInputStream extends CDRInputStream {

    /**
     * @return the connection the message came in on
     */
    public abstract Connection getConnection();
}
