package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.Request;

/**
 * The client side of the GIOP protocol.
 */
public interface ClientGIOP {

    /**
     * Creates a request to the object the IOR names.
     *
     * @param oneway true if no reply is expected (ClientDelegate passes the
     *        inverse of responseExpected here)
     * @param request the DII request being sent, or null
     */
    ClientRequest createRequest(IOR ior, String operation, boolean oneway,
                                org.omg.CORBA.Object self, ClientDelegate delegate,
                                Request request);

    /**
     * Sends a LocateRequest for the IOR.
     *
     * @return the IOR the object was found at
     */
    IOR locate(IOR ior, ClientDelegate delegate);
}
