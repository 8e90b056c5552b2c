package com.ibm.rmi;

/**
 * Handles the requests the server side of GIOP receives.
 */
public interface RequestHandler {

    /**
     * Dispatches the request to its object.
     */
    com.ibm.CORBA.iiop.ServerResponse process(com.ibm.CORBA.iiop.ServerRequest request);

    /**
     * @return the IOR of the object the key names
     */
    com.ibm.CORBA.iiop.IOR locate(com.ibm.CORBA.iiop.ObjectKey key);
}
