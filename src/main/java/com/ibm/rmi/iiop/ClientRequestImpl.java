package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.Profile;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.util.ArrayList;
import java.util.List;

import org.omg.IOP.CodeSets;

/**
 * A request made by the client: a GIOP Request message, whose arguments
 * are marshalled into it before it is sent. A GIOP 1.2 request, whose body
 * is aligned apart from its header, can be sent again to another IOR.
 */
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest {

    private final GIOPImpl giop;

    private final String operation;

    private final boolean oneway;

    private com.ibm.rmi.IOR ior;

    private int requestId;

    private Connection.Reply reply;

    private ByteBuffer.Position body;

    private byte[] sentBody;

    private boolean fragmented = false;

    private int retryCount;

    private IOR retryIOR;

    private long marshalStartTime;

    private ClientRequestInfoImpl info;

    /** What send_request raised, to be thrown when the request is invoked. */
    private Throwable cachedException;

    /**
     * Makes the request; the client interceptors' send_request runs first,
     * and what they raise is thrown when the request is invoked.
     *
     * @param oneway true if no reply is expected
     * @param self the target object
     */
    ClientRequestImpl(ORB orb, GIOPImpl giop, Connection connection, com.ibm.rmi.IOR ior,
                      String operation, boolean oneway, byte minor, org.omg.CORBA.Object self) {
        // The major version is always 1; the minor version picks the header layout written below.
        super(orb, connection, (byte) 1, minor);
        this.giop = giop;
        this.ior = ior;
        this.operation = operation;
        this.oneway = oneway;
        // Each request takes a fresh id from its connection; reInvoke takes another from the new
        // connection.
        requestId = connection.nextRequestId();
        InterceptorManager pi = (InterceptorManager) orb.getInterceptorManager();
        if (pi.haveClientInterceptors()) {
            info = new ClientRequestInfoImpl(orb, this, self, requestId, operation, !oneway);
            try {
                // A failure here does not stop construction: the header is still written, and the
                // exception is thrown when invoke runs throwCachedException.
                pi.iterateSendRequest(info);
            } catch (Throwable t) {
                cachedException = t;
            }
        }
        writeRequestHeader();
    }

    private void writeRequestHeader() {
        setMessageType(REQUEST);
        // The reply is registered before anything is sent, so a fast reply or a close during
        // marshalling reaches it. Oneway requests have no Reply.
        reply = oneway ? null : connection.expect(requestId);
        byte[] key = ((Profile) ior.getProfile()).getObjectKey();
        // GIOP 1.0 and 1.1 order: contexts, id, response_expected, three reserved bytes in 1.1
        // only, object key, operation, then an empty requesting principal.
        if (minor < 2) {
            GIOPImpl.writeContexts(this, contexts());
            write_ulong(requestId);
            write_boolean(!oneway);
            if (minor == 1) {
                write_octet_array(new byte[3], 0, 3);
            }
            Profile.writeOctets(this, key);
            write_string(operation);
            write_ulong(0);
        } else {
            write_ulong(requestId);
            // In the response flags, 3 asks for a reply and 0 for none.
            write_octet(oneway ? (byte) 0 : (byte) 3);
            write_octet_array(new byte[3], 0, 3);
            // The target address uses the connection's disposition: 0 object key, 1 profile,
            // anything else a profile index 0 followed by the whole IOR.
            short disposition = connection.getAddressingDisposition();
            write_short(disposition);
            if (disposition == 0) {
                Profile.writeOctets(this, key);
            } else if (disposition == 1) {
                ((Profile) ior.getProfile()).write(this);
            } else {
                write_ulong(0);
                ior.write(this);
            }
            write_string(operation);
            GIOPImpl.writeContexts(this, contexts());
            // The arguments start on an 8-byte boundary, so the same body bytes stay valid after a
            // header of another length, as in reInvoke.
            align(8);
        }
        // Marks where the arguments begin; invoke copies from here.
        body = buffer.getWritePosition();
    }

    /**
     * The contexts of the connection's first requests: code sets, partner
     * version and the CodeBase; and of every request, the stream format
     * version.
     */
    private List<ServiceContext> contexts() {
        List<ServiceContext> contexts = new ArrayList<ServiceContext>();
        if (info != null) {
            for (org.omg.IOP.ServiceContext c : info.getAddedContexts()) {
                contexts.add(new com.ibm.rmi.ServiceContext(c.context_id, c.context_data));
            }
        }
        // Code sets, partner version and CodeBase go only until the connection marks its initial
        // contexts as posted, unless the ORB always sends them.
        if (!connection.isPostInitialRequestContexts() || orb.alwaysSendConnectionContexts()) {
            CDROutputStream codeSets = new CDROutputStream(orb);
            // An encapsulation starts with its byte-order flag, then the char and wchar code sets.
            codeSets.putEndian();
            codeSets.write_ulong(connection.getCharCodeSet());
            codeSets.write_ulong(connection.getWCharCodeSet());
            contexts.add(new com.ibm.rmi.ServiceContext(CodeSets.value, codeSets.toByteArray()));
            contexts.add(orb.getPartnerServiceCtx());
            ServiceContext codeBase = GIOPImpl.codeBaseContext(orb, connection);
            if (codeBase != null) {
                contexts.add(codeBase);
            }
        }
        contexts.add(orb.getStreamFormatVersionCtx());
        return contexts;
    }

    /**
     * Sends the request and, unless it is oneway, waits for the reply, at
     * most the ORB's request timeout.
     */
    public ClientResponse invoke() {
        throwCachedException();
        // Only a GIOP 1.2 body can be reused. It is copied before send because a fragmented send
        // resets the buffer.
        if (minor >= 2) {
            sentBody = buffer.toByteArrayFrom(body);
        }
        fragmented = send();
        if (oneway) {
            return null;
        }
        // Throws TIMEOUT if no reply comes within the ORB's request timeout.
        return (ClientResponse) connection.await(requestId, reply, orb.getRequestTimeout());
    }

    /**
     * Makes the request again, for the IOR, with the arguments already
     * marshalled.
     */
    public void reInvoke(IOR target) {
        // Call only after invoke on a GIOP 1.2 request; sentBody is null otherwise. The header is
        // rebuilt for the new connection's id and addressing disposition.
        ior = (com.ibm.rmi.IOR) target;
        connection = giop.connectionFor(ior);
        requestId = connection.nextRequestId();
        buffer.reset();
        writeGIOPHeader();
        writeRequestHeader();
        write_octet_array(sentBody, 0, sentBody.length);
    }

    /**
     * Throws what a client interceptor's send_request raised, or the
     * exception that ended the wait for the reply before the request was
     * sent: the connection closed while it was marshalled.
     */
    public void throwCachedException() {
        // An interceptor's exception comes first. Otherwise this is the error a close left on the
        // Reply. Oneway requests have no Reply.
        Throwable t = cachedException != null ? cachedException : reply == null ? null : reply.getError();
        if (t != null) {
            // Cleared so an interceptor's exception is thrown once; a Reply error is left in
            // place.
            cachedException = null;
            ClientRequestImpl.<RuntimeException>sneakyThrow(t);
        }
    }

    /** Throws a checked exception, a ForwardRequest, where none is declared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        // The cast is erased, so any Throwable leaves unchecked.
        throw (T) t;
    }

    public com.ibm.rmi.IOR getIOR() {
        return ior;
    }

    /**
     * @return true once the request has been sent with its arguments kept,
     *         so that it can be sent again
     */
    public boolean isMarshalComplete() {
        return sentBody != null;
    }

    public boolean isFragmentable() {
        // Fragments exist only from GIOP 1.1 on, and only when a fragment size is set.
        return minor >= 1 && orb.getFragmentSize() > 0;
    }

    /**
     * @return true if the request last went out in fragments
     */
    public boolean isFirstFragSent() {
        return fragmented;
    }

    public boolean isOneWay() {
        return oneway;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }

    public void incRetryCount() {
        retryCount++;
    }

    public IOR getRetryIOR() {
        return retryIOR;
    }

    public void setRetryIOR(IOR ior) {
        retryIOR = ior;
    }

    public long getMarshalStartTime() {
        return marshalStartTime;
    }

    public void setMarshalStartTime(long time) {
        marshalStartTime = time;
    }

    public ClientRequestInfoImpl getClientRequestInfo() {
        return info;
    }
}
