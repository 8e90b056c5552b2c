package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Request;

/**
 * The GIOP protocol of an ORB, over its pluggable transport or, in channel
 * framework mode, over the GIOP channel plugin.
 */
public class GIOPImpl implements ClientGIOP, ServerGIOP {

    protected final ORB orb;

    protected final RequestHandler handler;

    private final TransportManager transportManager;

    private TransportInterface transport;

    public GIOPImpl(ORB orb, RequestHandler handler) {
        this.orb = orb;
        this.handler = handler;
        transportManager = new TransportManager(orb);
        transport = transportManager;
    }

    public TransportInterface getTransportInterface() {
        return transport;
    }

    public void usePluggableTransport() {
        transport = transportManager;
    }

    public void useChannelFrameworkTransport() {
        transport = (TransportInterface) orb.getPlugin(GIOPChannelPlugin.class.getName());
    }

    // filled by: Remote invocation over IIOP: GIOP messages, connections, reader threads, dispatch, bootstrap, example
    public ClientRequest createRequest(IOR ior, String operation, boolean oneway, org.omg.CORBA.Object self, ClientDelegate delegate, Request request) { throw new NO_IMPLEMENT(); }
    public IOR locate(IOR ior, ClientDelegate delegate) { throw new NO_IMPLEMENT(); }
}
