package com.ibm.CORBA.iiop;

/**
 * A GIOP message to be sent on a connection.
 */
public abstract class IIOPOutputStream extends CDROutputStream {
}
