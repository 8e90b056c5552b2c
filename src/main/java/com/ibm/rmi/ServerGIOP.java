package com.ibm.rmi;

/**
 * The server side of the GIOP protocol.
 */
public interface ServerGIOP {
}
