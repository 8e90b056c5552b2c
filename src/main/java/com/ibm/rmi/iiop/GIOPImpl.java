/*
 * Runs GIOP for both the client and server sides of an ORB. Outgoing Requests and LocateRequests
 * get their connection from the transport manager by the IOR's host and port. They use the lower
 * of the profile's and the ORB's GIOP minor version. handle dispatches each arriving message by
 * its type byte: Requests and LocateRequests run on worker threads, while Replies and
 * LocateReplies go, by request id, to the caller waiting on the connection. The static helpers
 * read and write the shared parts of GIOP bodies (service context lists, TargetAddress, system
 * exceptions) for this class and for the request and reply classes.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.corba.ClientDelegate;

import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.IOP.SendingContextRunTime;

/**
 * The GIOP protocol of an ORB, over its pluggable transport or, in channel
 * framework mode, over the GIOP channel plugin. Requests that arrive are
 * run on the ORB's thread pool; replies go to the requests waiting for them.
 */
public class GIOPImpl implements ClientGIOP, ServerGIOP {

    private static final String CLASS = GIOPImpl.class.getName();

    protected final ORB orb;

    protected final RequestHandler handler;

    private final TransportManager transportManager;

    /**
     * The transport getTransportInterface returns. It starts as the transport manager and is
     * switched by the two use methods, while connectionFor always asks the transport manager.
     */
    private TransportInterface transport;

    public GIOPImpl(ORB orb, RequestHandler handler) {
        this.orb = orb;
        this.handler = handler;
        transportManager = new TransportManager(orb, this);
        transport = transportManager;
    }

    public TransportInterface getTransportInterface() {
        return transport;
    }

    public void usePluggableTransport() {
        transport = transportManager;
    }

    public void useChannelFrameworkTransport() {
        // The plugin registered under the GIOPChannelPlugin class name must implement
        // TransportInterface for this cast to succeed.
        transport = (TransportInterface) orb.getPlugin(GIOPChannelPlugin.class.getName());
    }

    /**
     * @return the connection to the IOR's host and port
     */
    Connection connectionFor(IOR ior) {
        Profile p = (Profile) ior.getProfile();
        // An IOR without a profile names no host or port, so the call fails before any connection
        // is sought, marked as not completed.
        if (p == null) {
            throw new INV_OBJREF("No IIOP profile in " + ior, 1229124114, CompletionStatus.COMPLETED_NO);
        }
        return transportManager.getConnection(p.getHost(), p.getPort());
    }

    private byte minor(IOR ior) {
        // Negotiates down: a profile advertising minor 2 with an ORB maximum of 1 gives 1, so the
        // message is built as GIOP 1.1. createRequest and locate call connectionFor first, so a
        // missing profile raises INV_OBJREF before this cast is reached.
        return (byte) Math.min(((Profile) ior.getProfile()).getGIOPMinor(), orb.getMaxGIOPMinor());
    }

    /**
     * @param oneway true if no reply is expected
     */
    public ClientRequest createRequest(IOR ior, String operation, boolean oneway,
                                       org.omg.CORBA.Object self, ClientDelegate delegate,
                                       Request request) {
        return new ClientRequestImpl(orb, this, connectionFor(ior), (com.ibm.rmi.IOR) ior,
                                     operation, oneway, minor(ior), self);
    }

    /**
     * Sends a LocateRequest for the IOR.
     *
     * @return the IOR the object is at
     * @throws OBJECT_NOT_EXIST if the server does not know it
     */
    public IOR locate(IOR ior, ClientDelegate delegate) {
        Connection c = connectionFor(ior);
        IIOPOutputStream m = new IIOPOutputStream(orb, c, (byte) 1, minor(ior));
        m.setMessageType(IIOPOutputStream.LOCATE_REQUEST);
        int id = c.nextRequestId();
        // The reply slot is registered under the new id before the message is sent, so a
        // LocateReply that arrives at once can be delivered to it.
        Connection.Reply reply = c.expect(id);
        m.write_ulong(id);
        // GIOP 1.2 carries a TargetAddress rather than a bare key; discriminator 0 says the object
        // key follows.
        if (m.minor >= 2) {
            m.write_short((short) 0);
        }
        Profile.writeOctets(m, ((Profile) ior.getProfile()).getObjectKey());
        m.send();
        // Blocks until handle delivers the LocateReply bytes for this id, or until the ORB's
        // locate timeout passes.
        byte[] message = (byte[]) c.await(id, reply, orb.getLocateRequestTimeout());
        // Bit 0 of header byte 6 is the little-endian flag, and bytes 4 and 5 are the major and
        // minor version, so the reply is read in the sender's byte order and version.
        CDRInputStream in = new CDRInputStream(orb, message, message.length, (message[6] & 1) != 0,
                                               message[4], message[5]);
        // Skips the 12-byte header and the 4-byte request id to reach the locate status.
        in.pos = 16;
        switch (in.read_ulong()) {
        // OBJECT_HERE: the object is at the reference the caller already has.
        case 1:
            return ior;
        // OBJECT_FORWARD and OBJECT_FORWARD_PERM both carry the new IOR in the body; under GIOP
        // 1.2 that body begins on an 8-byte boundary.
        case 2:
        case 3:
            if (in.minor >= 2) {
                in.align(8);
            }
            return new com.ibm.rmi.IOR(in);
        // LOC_SYSTEM_EXCEPTION: the server's exception is rebuilt and thrown to the caller.
        case 4:
            in.align(8);
            throw readSystemException(in);
        // UNKNOWN_OBJECT, and any other status such as a request for another addressing mode,
        // becomes OBJECT_NOT_EXIST.
        default:
            throw new OBJECT_NOT_EXIST("Unknown object " + ior, 1229126533,
                                       CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Handles a message that arrived on the connection.
     */
    void handle(final Connection c, final byte[] message) {
        // Byte 7 of the GIOP header is the message type.
        switch (message[7]) {
        case IIOPOutputStream.REQUEST:
            // Requests and LocateRequests are processed on pool threads, leaving the thread that
            // read the message free for the next one.
            orb.getThreadPool().startWorkerThread(() -> processRequest(c, message));
            break;
        case IIOPOutputStream.LOCATE_REQUEST:
            orb.getThreadPool().startWorkerThread(() -> processLocate(c, message));
            break;
        case IIOPOutputStream.REPLY:
            // A Reply is parsed here and handed to the caller waiting on its request id. A
            // LocateReply is passed on as raw bytes, with its request id read at offset 12 in the
            // message's byte order, and locate parses it.
            ClientResponseImpl reply = new ClientResponseImpl(orb, c, message);
            c.deliver(reply.getRequestId(), reply);
            break;
        case IIOPOutputStream.LOCATE_REPLY:
            c.deliver(Connection.intAt(message, 12, (message[6] & 1) != 0), message);
            break;
        // A CloseConnection tells pending requests they were not processed; a MessageError leaves
        // it open whether they were.
        case IIOPOutputStream.CLOSE_CONNECTION:
            c.close(CompletionStatus.COMPLETED_NO);
            break;
        case IIOPOutputStream.MESSAGE_ERROR:
            c.close(CompletionStatus.COMPLETED_MAYBE);
            break;
        // Fragments, CancelRequests and any other type are ignored by this method.
        default:
            break;
        }
    }

    private void processRequest(Connection c, byte[] message) {
        ServerRequestReader request;
        try {
            // A header that cannot be parsed gets a MessageError back, and nothing is dispatched.
            request = new ServerRequestReader(orb, c, message);
        } catch (SystemException e) {
            Trc.info(e, CLASS, "processRequest");
            sendMessage(c, IIOPOutputStream.MESSAGE_ERROR);
            return;
        }
        ServerResponse response;
        try {
            // Whatever the handler throws becomes a reply: system exceptions are sent as they are,
            // and other runtime exceptions and errors are sent as UNKNOWN.
            response = handler.process(request);
        } catch (SystemException e) {
            response = request.createSystemExceptionResponse(e);
        } catch (RuntimeException | Error e) {
            response = request.createUnknownExceptionResponse(e);
        }
        // A oneway request gets no reply, even when processing failed.
        if (!request.isOneWay()) {
            try {
                ((ServerResponseImpl) response).send();
                // Runs only after the reply went out; a failed send is logged and skips this call.
                c.setPostInitialRequestContexts();
            } catch (SystemException e) {
                Trc.info(e, CLASS, "processRequest");
            }
        }
    }

    /**
     * Answers OBJECT_HERE when the handler locates the object at the key
     * asked for, OBJECT_FORWARD when it is elsewhere, UNKNOWN_OBJECT when it
     * knows none.
     */
    private void processLocate(Connection c, byte[] message) {
        CDRInputStream in = new CDRInputStream(orb, message, message.length, (message[6] & 1) != 0,
                                               message[4], message[5]);
        // The request id follows the 12-byte header.
        in.pos = 12;
        int id = in.read_ulong();
        // GIOP 1.2 addresses the target with a TargetAddress, while earlier versions send the
        // object key directly.
        byte[] key = in.minor >= 2 ? readTarget(in) : Profile.readOctets(in);
        IIOPOutputStream reply = new IIOPOutputStream(orb, c, (byte) 1, in.minor);
        reply.setMessageType(IIOPOutputStream.LOCATE_REPLY);
        reply.write_ulong(id);
        try {
            com.ibm.rmi.IOR ior = (com.ibm.rmi.IOR) handler.locate(new com.ibm.rmi.ObjectKey(key));
            if (ior == null || Arrays.equals(((Profile) ior.getProfile()).getObjectKey(), key)) {
                reply.write_ulong(1);
            } else {
                reply.write_ulong(2);
                // In GIOP 1.2 the LocateReply body is aligned to 8 bytes, which is what locate
                // expects when reading it.
                if (reply.minor >= 2) {
                    reply.align(8);
                }
                ior.write(reply);
            }
        } catch (OBJECT_NOT_EXIST e) {
            // OBJECT_NOT_EXIST from the handler is reported as UNKNOWN_OBJECT.
            reply.write_ulong(0);
        } catch (SystemException e) {
            // Only GIOP 1.2 has a status that carries a system exception, so earlier versions
            // report any other system exception as UNKNOWN_OBJECT.
            if (reply.minor >= 2) {
                reply.write_ulong(4);
                reply.align(8);
                writeSystemException(reply, e);
            } else {
                reply.write_ulong(0);
            }
        }
        try {
            // A failed send is only logged, and the partner gets no other answer.
            reply.send();
        } catch (SystemException e) {
            Trc.info(e, CLASS, "processLocate");
        }
    }

    /**
     * Sends a message without a body: CloseConnection or MessageError.
     */
    void sendMessage(Connection c, byte type) {
        try {
            // Uses the ORB's highest GIOP minor; the header, with a size of zero, is the whole
            // message.
            IIOPOutputStream m = new IIOPOutputStream(orb, c);
            m.setMessageType(type);
            m.send();
        } catch (SystemException e) {
            Trc.info(e, CLASS, "sendMessage");
        }
    }

    /**
     * Reads a GIOP 1.2 TargetAddress: an object key, a profile, or an IOR
     * and the index of its profile.
     *
     * @return the object key it addresses
     */
    static byte[] readTarget(CDRReader in) {
        // The short is the TargetAddress discriminator: 0 means an object key, 1 a tagged profile,
        // and anything else a reference preceded by the index of the profile to use.
        switch (in.read_short()) {
        case 0:
            return Profile.readOctets(in);
        case 1:
            // Reads past the profile tag, so the Profile is read from the profile data.
            in.read_ulong();
            return new Profile(in).getObjectKey();
        default:
            // Reads past the selected profile index; the key then comes from the profile that
            // getProfile returns.
            in.read_ulong();
            return ((Profile) new com.ibm.rmi.IOR(in).getProfile()).getObjectKey();
        }
    }

    /**
     * @return the SendingContextRunTime context: the IOR of this ORB's
     *         CodeBase servant for the partner, or null if the ORB sends none
     */
    static ServiceContext codeBaseContext(ORB orb, Connection c) {
        if (!orb.getCbSupported()) {
            return null;
        }
        // The context data is an encapsulation: a byte-order octet, then the CodeBase servant's
        // IOR.
        CDROutputStream out = new CDROutputStream(orb);
        out.putEndian();
        ((com.ibm.rmi.IOR) orb.objectToIOR(orb.getCodeBaseServant(c))).write(out);
        return new com.ibm.rmi.ServiceContext(SendingContextRunTime.value, out.toByteArray());
    }

    static ServiceContext[] readContexts(CDRReader in) {
        // The list is a count followed by that many pairs of id and octet sequence; a count of
        // zero gives an empty array.
        ServiceContext[] contexts = new ServiceContext[in.read_ulong()];
        for (int i = 0; i < contexts.length; i++) {
            int id = in.read_ulong();
            contexts[i] = new com.ibm.rmi.ServiceContext(id, Profile.readOctets(in));
        }
        return contexts;
    }

    static void writeContexts(CDRWriter out, List<ServiceContext> contexts) {
        // Writes the layout readContexts reads, in the list's order.
        out.write_ulong(contexts.size());
        for (ServiceContext c : contexts) {
            out.write_ulong(c.getId());
            Profile.writeOctets(out, c.getContextData());
        }
    }

    /**
     * Reads a system exception: its repository id, minor code and
     * completion status. One this ORB does not know is UNKNOWN.
     */
    static SystemException readSystemException(CDRReader in) {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus completed = CompletionStatus.from_int(in.read_ulong());
        try {
            // For a repository id such as IDL:omg.org/CORBA/BAD_PARAM:1.0, the text between the
            // last slash and the last colon, BAD_PARAM, names org.omg.CORBA.BAD_PARAM. That class
            // is built through its (String, int, CompletionStatus) constructor with an empty
            // message.
            String name = "org.omg.CORBA." + id.substring(id.lastIndexOf('/') + 1, id.lastIndexOf(':'));
            return (SystemException) Class.forName(name)
                .getConstructor(String.class, int.class, CompletionStatus.class)
                .newInstance("", minor, completed);
        } catch (Exception e) {
            // Any failure gives UNKNOWN with the id as its message, keeping the minor code and
            // completion status. Failures include a missing class, no such constructor, or an id
            // whose last colon does not come after its last slash.
            return new UNKNOWN(id, minor, completed);
        }
    }

    static void writeSystemException(CDRWriter out, SystemException e) {
        String name = e.getClass().getName();
        // Mirrors readSystemException: org.omg.CORBA.TRANSIENT is written as
        // IDL:omg.org/CORBA/TRANSIENT:1.0, built from the simple class name whatever the package.
        out.write_string("IDL:omg.org/CORBA/" + name.substring(name.lastIndexOf('.') + 1) + ":1.0");
        out.write_ulong(e.minor);
        out.write_ulong(e.completed.value());
    }
}
