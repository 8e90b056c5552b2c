package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * The reply to a client request: its status and the input stream the
 * results are read from.
 */
public interface ClientResponse {

    boolean isSystemException();

    SystemException getSystemException();

    boolean isUserException();

    /**
     * @return the repository id of the user exception, without consuming it
     */
    String peekUserExceptionId();

    /**
     * When this is true, getForwardedIOR gives the reference to send the request to instead.
     */
    boolean isLocationForward();

    IOR getForwardedIOR();

    ServiceContext getServiceContext(int id);

    ServiceContext[] getServiceContextList();

    /**
     * Together with getGIOPMinor, this gives the GIOP version of the reply message.
     */
    byte getGIOPMajor();

    byte getGIOPMinor();

    boolean read_boolean();

    org.omg.CORBA.Object read_Object();
}
