package com.ibm.rmi;

/**
 * Handles the requests the server side of GIOP receives.
 */
public interface RequestHandler {
}
