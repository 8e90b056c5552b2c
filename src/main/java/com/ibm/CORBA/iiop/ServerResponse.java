package com.ibm.CORBA.iiop;

/**
 * The server's reply to a request.
 */
public interface ServerResponse {
}
