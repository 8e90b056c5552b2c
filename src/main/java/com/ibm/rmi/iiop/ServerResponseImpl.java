package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to a request. Until the connection's first exchange
 * is over, it carries the partner version and CodeBase contexts.
 */
public class ServerResponseImpl extends IIOPOutputStream implements ServerResponse {

    public static final int NO_EXCEPTION = 0;
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;

    /**
     * @param context a service context to send besides those of the
     *        request's interceptors, or null
     */
    ServerResponseImpl(ServerRequestReader request, int status, ServiceContext context) {
        super(request.orb, request.getConnection(), (byte) 1, request.minor);
        setMessageType(REPLY);
        // The request's list is copied, so the contexts added below do not change it.
        List<ServiceContext> contexts = new ArrayList<ServiceContext>(request.replyContexts);
        // Partner version and CodeBase contexts are added only while the connection reports it is
        // still in its initial exchange.
        if (!connection.isPostInitialRequestContexts()) {
            contexts.add(orb.getPartnerServiceCtx());
            ServiceContext codeBase = GIOPImpl.codeBaseContext(orb, connection);
            if (codeBase != null) {
                contexts.add(codeBase);
            }
        }
        if (context != null) {
            contexts.add(context);
        }
        // GIOP 1.0 and 1.1 put the service contexts before the request id and reply status; GIOP
        // 1.2 puts them after.
        if (minor < 2) {
            GIOPImpl.writeContexts(this, contexts);
        }
        write_ulong(request.getRequestId());
        write_ulong(status);
        if (minor >= 2) {
            GIOPImpl.writeContexts(this, contexts);
            // In GIOP 1.2 the reply body starts on an 8-byte boundary.
            align(8);
        }
    }
}
