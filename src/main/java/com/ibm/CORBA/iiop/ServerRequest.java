package com.ibm.CORBA.iiop;

/**
 * A request received by the server.
 */
public interface ServerRequest {
}
