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

    protected ServerRequestReader(ORB orb, byte[] buf, int count, boolean littleEndian, int major,
                                  int minor) {
        super(orb, buf, count, littleEndian, major, minor);
    }

    public abstract ObjectKey getObjectKeyObject();

    public abstract ServerResponse createSystemExceptionResponse(SystemException ex);

    public abstract ServerResponse createLocationForward(IOR ior);
}
