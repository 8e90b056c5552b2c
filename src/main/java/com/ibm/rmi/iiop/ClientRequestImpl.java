package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.rmi.pi.ClientRequestInfoImpl;

/**
 * A request made by the client, marshalled into a GIOP message.
 */
public abstract class ClientRequestImpl extends com.ibm.CORBA.iiop.IIOPOutputStream
    implements ClientRequest {

    protected ClientRequestImpl(ORB orb, byte major, byte minor) {
        super(orb, major, minor);
    }

    /**
     * Throws the exception saved while the request was marshalled, if any.
     */
    public abstract void throwCachedException();

    public abstract boolean isMarshalComplete();

    public abstract boolean isFragmentable();

    public abstract boolean isFirstFragSent();

    public abstract ClientRequestInfoImpl getClientRequestInfo();
}
