/*
 * Parses a GIOP Request header from its bytes in the 1.0/1.1 or the 1.2 layout, records on the
 * connection what the service contexts say about the partner, and leaves the stream at the
 * arguments for the servant to read. invoke runs the server interceptors' receive point, then call
 * answers _is_a and _non_existent itself and passes other operations to an InvokeHandler or a
 * dynamic servant. Failures become system or UNKNOWN replies. Every reply is made by reply, which
 * first runs the interceptors' ending point when invoke set up requestInfo; an exception raised
 * there replaces the reply with a system exception reply.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.Profile;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.Servant;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.IOP.CodeSets;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;

/**
 * A request received by the server, read from a GIOP Request message; the
 * arguments follow its header. It is the ResponseHandler its servant
 * creates the reply with.
 */
public class ServerRequestReader extends com.ibm.CORBA.iiop.IIOPInputStream
    implements ServerRequest, ResponseHandler {

    private final Connection connection;

    private final int requestId;

    private final boolean responseExpected;

    private final byte[] objectKey;

    private final String operation;

    private final ServiceContext[] contexts;

    /** The contexts the reply is to carry. */
    final List<ServiceContext> replyContexts = new ArrayList<ServiceContext>();

    /** What the server interceptors see of the request, once it is invoked. */
    private ServerRequestInfoImpl requestInfo;

    /**
     * Reads the header; the code sets and partner version contexts are
     * recorded on the connection.
     */
    ServerRequestReader(ORB orb, Connection connection, byte[] message) {
        // The header's flag bit gives the byte order, and bytes 4 and 5 give the version the body
        // is read in.
        super(orb, message, message.length, (message[6] & 1) != 0, message[4], message[5]);
        setGIOPVersion(message[4], message[5], true);
        this.connection = connection;
        // Reading starts right after the 12-byte header.
        pos = 12;
        // GIOP 1.0 and 1.1 put the service contexts first and end with a requesting principal that
        // is read and dropped; 1.1 also has three reserved octets after response_expected.
        if (minor < 2) {
            contexts = GIOPImpl.readContexts(this);
            requestId = read_ulong();
            responseExpected = read_boolean();
            if (minor == 1) {
                pos += 3;
            }
            objectKey = Profile.readOctets(this);
            operation = read_string();
            Profile.readOctets(this);
        } else {
            requestId = read_ulong();
            // In 1.2 the response flags octet asks for a reply when either of its two low bits is
            // set, so 0 marks a oneway request; three reserved octets follow.
            responseExpected = (read_octet() & 3) != 0;
            pos += 3;
            objectKey = GIOPImpl.readTarget(this);
            operation = read_string();
            contexts = GIOPImpl.readContexts(this);
            // In 1.2 the body starts on an 8-byte boundary, but only when there is a body, so a
            // request with no arguments ends here.
            if (pos < count) {
                align(8);
            }
        }
        for (ServiceContext c : contexts) {
            byte[] data = c.getContextData();
            // Each context's data is an encapsulation whose first octet gives its byte order.
            CDRInputStream in = new CDRInputStream(orb, data, data.length);
            if (c.getId() == CodeSets.value) {
                in.consumeEndian();
                // The char and wchar code sets the client chose apply to the connection from now
                // on.
                connection.setCodeSets(in.read_ulong(), in.read_ulong());
            } else if (c.getId() == SendingContextRunTime.value) {
                // The encapsulation is passed whole, byte-order octet included.
                connection.setCodeBaseRefByteArray(data);
            } else if (c.getId() == 1229081874) {
                in.consumeEndian();
                // This context holds an extended short and then a packed version. A packed value
                // of 0 takes getORB11 as the major, with the minor unpacked from that same 0.
                short extended = in.read_ushort();
                int packed = in.read_ulong();
                connection.setPartnerVersion(packed == 0 ? PartnerVersionUtil.getORB11()
                                             : PartnerVersionUtil.unpackMajor(packed),
                                             PartnerVersionUtil.unpackMinor(packed), extended);
            }
        }
        // Set after the contexts so that a CodeSets context in this very request applies to its
        // own arguments; without one, the connection's earlier code sets are used.
        setCodeSets(connection.getCharCodeSet(), connection.getWCharCodeSet());
    }

    public Connection getConnection() {
        return connection;
    }

    public int getRequestId() {
        return requestId;
    }

    public void addReplyContext(ServiceContext context) {
        replyContexts.add(context);
    }

    public boolean isOneWay() {
        return !responseExpected;
    }

    public String getOperation() {
        return operation;
    }

    public ServiceContext[] getServiceContextList() {
        return contexts;
    }

    public ObjectKey getObjectKeyObject() {
        // Each call builds a new ObjectKey around the key bytes.
        return new com.ibm.rmi.ObjectKey(objectKey);
    }

    public OutputStream createReply() {
        return reply(ServerResponseImpl.NO_EXCEPTION, null);
    }

    public OutputStream createExceptionReply() {
        return reply(ServerResponseImpl.USER_EXCEPTION, null);
    }

    /**
     * Makes the reply once the server interceptors' ending points have run,
     * so that it carries the contexts they add.
     *
     * @throws SystemException the last one an interceptor raised, which the
     *         reply is to carry instead
     */
    private ServerResponseImpl reply(int status, ServiceContext context) {
        // requestInfo is set only by invoke, and only when the ORB has server interceptors;
        // otherwise no ending point runs here.
        SystemException raised = requestInfo == null ? null
            : ((InterceptorManager) orb.getInterceptorManager()).sendReply(requestInfo, status);
        if (raised != null) {
            // The exception is thrown to the create method that asked for the reply, which answers
            // with it as a system exception instead.
            throw raised;
        }
        return new ServerResponseImpl(this, status, context);
    }

    public ServerResponse createSystemExceptionResponse(SystemException ex) {
        // An UnknownException wraps a non-CORBA throwable, which goes out as UNKNOWN with the
        // throwable carried in a context.
        if (ex instanceof UnknownException) {
            return createUnknownExceptionResponse(((UnknownException) ex).originalEx);
        }
        if (requestInfo != null) {
            // Lets the interceptors' ending point see the exception being replied with.
            requestInfo.setException(ex);
        }
        ServerResponseImpl reply;
        try {
            reply = reply(ServerResponseImpl.SYSTEM_EXCEPTION, null);
        } catch (SystemException raised) {
            // If an ending point raises an exception, the reply is made again for that exception,
            // and the interceptors run again.
            return createSystemExceptionResponse(raised);
        }
        // The body is the exception's repository id, minor code and completion status.
        GIOPImpl.writeSystemException(reply, ex);
        return reply;
    }

    /**
     * Replies UNKNOWN, with the exception in an UnknownExceptionInfo
     * service context.
     */
    public ServerResponse createUnknownExceptionResponse(Throwable t) {
        // The throwable is written as a value inside an encapsulation that begins with its
        // byte-order octet.
        CDROutputStream info = new CDROutputStream(orb);
        info.putEndian();
        info.write_value(t);
        ServerResponseImpl reply;
        try {
            reply = reply(ServerResponseImpl.SYSTEM_EXCEPTION,
                          new com.ibm.rmi.ServiceContext(UnknownExceptionInfo.value, info.toByteArray()));
        } catch (SystemException raised) {
            return createSystemExceptionResponse(raised);
        }
        // The body is a fixed UNKNOWN with completion MAYBE; the throwable itself travels only in
        // the context.
        GIOPImpl.writeSystemException(reply, new UNKNOWN("", 1330446338, CompletionStatus.COMPLETED_MAYBE));
        return reply;
    }

    public ServerResponse createLocationForward(IOR ior) {
        ServerResponseImpl reply;
        try {
            reply = reply(ServerResponseImpl.LOCATION_FORWARD, null);
        } catch (SystemException raised) {
            return createSystemExceptionResponse(raised);
        }
        ((com.ibm.rmi.IOR) ior).write(reply);
        return reply;
    }

    /**
     * Invokes the operation on the servant, with the server interceptors'
     * points around it: _is_a and _non_existent are answered here, the
     * others by the servant.
     */
    public ServerResponse invoke(Object servant) {
        InterceptorManager pi = (InterceptorManager) orb.getInterceptorManager();
        // Without server interceptors, requestInfo stays null, so no interception point runs for
        // this request.
        if (!pi.haveServerInterceptors()) {
            return call(servant);
        }
        requestInfo = new ServerRequestInfoImpl(orb, this, servant);
        try {
            // A system exception from the receive point becomes the reply, and the operation is
            // not called.
            pi.receiveRequest(requestInfo);
            return call(servant);
        } catch (SystemException e) {
            return createSystemExceptionResponse(e);
        }
    }

    private ServerResponse call(Object servant) {
        try {
            if (operation.equals("_is_a")) {
                String id = read_string();
                OutputStream reply = createReply();
                // A Servant decides _is_a itself; for an ObjectImpl, the id matches if it is the
                // CORBA Object id or any of the ids the servant lists.
                reply.write_boolean(servant instanceof Servant ? ((Servant) servant)._is_a(id)
                                    : id.equals("IDL:omg.org/CORBA/Object:1.0")
                                      || Arrays.asList(((ObjectImpl) servant)._ids()).contains(id));
                return (ServerResponse) reply;
            }
            if (operation.equals("_non_existent") || operation.equals("_not_existent")) {
                OutputStream reply = createReply();
                // A servant that is reached here exists, so _non_existent is always answered
                // false.
                reply.write_boolean(false);
                return (ServerResponse) reply;
            }
            if (servant instanceof InvokeHandler) {
                // This reader is both the argument stream and the ResponseHandler, so the
                // servant's createReply calls run the interceptors' ending point; a null return
                // gets an empty normal reply.
                OutputStream reply = ((InvokeHandler) servant)._invoke(operation, this, this);
                return (ServerResponse) (reply != null ? reply : createReply());
            }
            return invokeDynamic(servant);
        } catch (SystemException e) {
            return createSystemExceptionResponse(e);
        } catch (ForwardRequestWrapper e) {
            throw e;
        } catch (RuntimeException | Error e) {
            // Other runtime exceptions and errors, including a ClassCastException from
            // invokeDynamic, become UNKNOWN replies.
            return createUnknownExceptionResponse(e);
        }
    }

    /**
     * Invokes a DynamicImplementation servant, a POA's or a connected one,
     * with the request.
     */
    private ServerResponse invokeDynamic(Object servant) {
        // A servant that is not an InvokeHandler and not a DynamicImplementation of either kind
        // fails the cast below, and call answers that as UNKNOWN.
        ServerRequestImpl request = new ServerRequestImpl(this);
        if (servant instanceof org.omg.PortableServer.DynamicImplementation) {
            ((org.omg.PortableServer.DynamicImplementation) servant).invoke(request);
        } else {
            ((DynamicImplementation) servant).invoke(request);
        }
        try {
            // Bounds and BadKind, from reading the NVList or the exception's TypeCode, are
            // rethrown unchecked and so also end as UNKNOWN in call.
            return request.reply();
        } catch (Bounds | BadKind e) {
            throw new IllegalStateException(e);
        }
    }
}
