package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;

/**
 * What the client request interceptors see of a request.
 */
public abstract class ClientRequestInfoImpl {

    /**
     * Sets the reply the request received, or null.
     */
    public abstract void setReply(ClientResponse reply);

    public abstract void setException(Throwable exception);

    /**
     * Sets the object the request was forwarded to; null when the forward
     * is read from the reply.
     */
    public abstract void setLocationForward(org.omg.CORBA.Object forward);
}
