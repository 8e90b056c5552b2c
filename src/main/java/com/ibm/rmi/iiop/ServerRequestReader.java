package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.CORBA.SystemException;

/**
 * A request received by the server, read from its connection.
 */
public abstract class ServerRequestReader extends com.ibm.CORBA.iiop.IIOPInputStream
    implements ServerRequest {

    public abstract ObjectKey getObjectKeyObject();

    public abstract ServerResponse createSystemExceptionResponse(SystemException ex);

    public abstract ServerResponse createLocationForward(IOR ior);
}
