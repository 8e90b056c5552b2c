/*
 * Installs client, server and IOR interceptors through an ORBInitializer named in ORB properties,
 * then checks what they see and change: operations and request ids, a service context sent each
 * way, a slot passed from the client's PICurrent into requests and from a server interceptor to
 * the servant, forwarding, exceptions raised in interceptors, and CDR codecs. The interceptors
 * report by appending strings to the shared events list, which the tests search. The list is not
 * cleared between tests, so later tests look only at entries added after they start. Static fields
 * carry the allocated slot id and the forwarding and raising switches from the tests to the
 * interceptors.
 */
package com.ibm.rmi.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.Echo;
import com.ibm.rmi.ObjectKey;
import com.ibm.rmi.Profile;
import com.ibm.rmi.TestORBs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class InterceptorsTest {

    /**
     * Synchronized because interceptors append from ORB threads while the test thread reads.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set in pre_init by each ORB that runs the initializer; both client and server code use it as
     * their slot id.
     */
    static volatile int slot;
    static volatile byte[] forwardFrom;
    /**
     * forwardFrom and forwardTo make receive_request forward one object; volatile since the server
     * thread reads what the test thread sets.
     */
    static volatile org.omg.CORBA.Object forwardTo;
    /**
     * When set, receive_exception throws its own INTERNAL in place of the received exception.
     */
    static volatile boolean raise;

    public static class Initializer extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            events.add("pre_init");
            // Slots can only be allocated during initialization, and each run of pre_init
            // allocates exactly one.
            slot = info.allocate_slot_id();
            try {
                info.add_client_request_interceptor(new Client());
                info.add_server_request_interceptor(new Server());
                info.add_ior_interceptor(new Components());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public void post_init(ORBInitInfo info) {
            events.add("post_init");
        }
    }

    static class Client extends LocalObject implements ClientRequestInterceptor {
        public String name() { return "client"; }
        public void destroy() { }
        public void send_poll(ClientRequestInfo ri) { }

        public void send_request(ClientRequestInfo ri) {
            try {
                // Request slots start as a copy of the client's PICurrent, so a string the test
                // put there shows up; otherwise the Any holds no string and "-" is logged.
                Any tag = ri.get_slot(slot);
                events.add("send_request " + ri.operation() + " " + ri.request_id() + " "
                           + (tag.type().kind() == TCKind.tk_string ? tag.extract_string() : "-"));
            } catch (InvalidSlot e) {
                throw new IllegalStateException(e);
            }
            // Context 0x7777 carries "hello" to the server, where receive_request_service_contexts
            // logs it and copies it into the slot.
            ri.add_request_service_context(new ServiceContext(0x7777, "hello".getBytes()), false);
        }

        public void receive_reply(ClientRequestInfo ri) {
            events.add("receive_reply " + ri.operation() + " " + ri.request_id());
            replied(ri);
        }

        public void receive_exception(ClientRequestInfo ri) {
            events.add("receive_exception " + ri.operation() + " " + ri.received_exception_id());
            replied(ri);
            if (raise) {
                throw new INTERNAL("interceptor", 7, CompletionStatus.COMPLETED_NO);
            }
        }

        public void receive_other(ClientRequestInfo ri) {
            events.add("receive_other " + ri.operation());
        }

        /**
         * Logs the 0x7778 context the server added to the reply; get_reply_service_context raises
         * BAD_PARAM when the reply has none, which is ignored.
         */
        static void replied(ClientRequestInfo ri) {
            try {
                events.add("reply " + new String(ri.get_reply_service_context(0x7778).context_data));
            } catch (BAD_PARAM none) {
            }
        }
    }

    static class Server extends LocalObject implements ServerRequestInterceptor {
        public String name() { return "server"; }
        public void destroy() { }
        public void send_other(ServerRequestInfo ri) { }

        public void send_reply(ServerRequestInfo ri) {
            // Added to every normal reply, so the client logs "reply send_reply".
            ri.add_reply_service_context(new ServiceContext(0x7778, "send_reply".getBytes()), false);
        }

        public void send_exception(ServerRequestInfo ri) {
            // The Any's stream holds the system exception as repository id, minor code and
            // completion status, read in that order; NO_PERMISSION with minor 42, completed yes,
            // is sent as "1 IDL:omg.org/CORBA/NO_PERMISSION:1.0 42 0".
            InputStream in = ri.sending_exception().create_input_stream();
            String sent = ri.reply_status() + " " + in.read_string() + " " + in.read_ulong() + " " + in.read_ulong();
            ri.add_reply_service_context(new ServiceContext(0x7778, sent.getBytes()), false);
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            String hello = new String(ri.get_request_service_context(0x7777).context_data);
            events.add("context " + hello);
            Any tag = server.create_any();
            tag.insert_string(hello);
            try {
                // Setting the slot here, before the servant runs, is what lets the Slot servant
                // read "hello" from the server's PICurrent.
                ri.set_slot(slot, tag);
            } catch (InvalidSlot e) {
                throw new IllegalStateException(e);
            }
        }

        public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
            // Arrays.equals is true for null only against null, so while forwardFrom is null no
            // object id matches and nothing is forwarded.
            if (Arrays.equals(ri.object_id(), forwardFrom)) {
                throw new ForwardRequest(forwardTo);
            }
        }
    }

    static class Components extends LocalObject implements IORInterceptor {
        public String name() { return "components"; }
        public void destroy() { }

        public void establish_components(IORInfo info) {
            // Every IOR either ORB creates gets component 0x99 holding the byte 9, which the first
            // test finds in the client stub's profile.
            info.add_ior_component(new TaggedComponent(0x99, new byte[] { 9 }));
        }
    }

    static class Forwarded extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { Echo.ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            out.write_string("forwarded:" + in.read_string());
            return out;
        }
    }

    static class Slot extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { Echo.ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                // Reads the PICurrent slot on the thread dispatching the request, where the server
                // interceptor set it.
                Any tag = ((Current) server.resolve_initial_references("PICurrent")).get_slot(slot);
                OutputStream out = rh.createReply();
                out.write_string(tag.extract_string());
                return out;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The property name ends with the initializer's class name, which is how each ORB finds and
     * runs Initializer; the value is empty.
     */
    static final String INIT = "org.omg.PortableInterceptor.ORBInitializerClass." + Initializer.class.getName();
    static final com.ibm.CORBA.iiop.ORB server = TestORBs.init(INIT, "", "com.ibm.CORBA.LocalHost", "127.0.0.1");
    static final com.ibm.CORBA.iiop.ORB client = TestORBs.init(INIT, "");

    @AfterClass
    public static void destroy() {
        client.destroy();
        server.destroy();
    }

    @Test
    public void interceptorsSeeRequestsAndForwardThem() throws Exception {
        // Both ORBs ran the initializer, so post_init is logged twice.
        assertEquals(2, Collections.frequency(events, "post_init"));
        Echo echo = new Echo();
        server.connect(echo);
        Echo.Stub stub = Echo.stub(client, server.object_to_string(echo));
        // From the client's view of the IOR: the first component tagged 0x99, and its first byte.
        assertEquals(9, ((Profile) client.objectToIOR(stub).getProfile()).getComponents(0x99)[0][0]);
        Any tag = client.create_any();
        tag.insert_string("tagged");
        Current pic = (Current) client.resolve_initial_references("PICurrent");
        // Setting the client's PICurrent slot makes the next send_request log "tagged".
        pic.set_slot(slot, tag);

        // Cleared so that the first entry is the echo call's send_request.
        events.clear();
        assertEquals("echo:x", stub.call("echo", "x"));
        String sent = events.get(0);
        assertTrue(sent, sent.startsWith("send_request echo ") && sent.endsWith(" tagged"));
        assertTrue(events.toString(), events.contains("context hello"));
        // The third word of the send_request entry is the request id; receive_reply must log the
        // same id.
        assertTrue(events.toString(), events.contains("receive_reply echo " + sent.split(" ")[2]));

        try {
            stub.call("fail", "system");
            fail();
        } catch (NO_PERMISSION expected) {
        }
        assertTrue(events.contains("receive_exception fail IDL:omg.org/CORBA/NO_PERMISSION:1.0"));

        Forwarded forwarded = new Forwarded();
        server.connect(forwarded);
        forwardTo = forwarded;
        // receive_request compares object_id with the user key of echo's object key, so this makes
        // calls to echo be forwarded.
        forwardFrom = ((ObjectKey) server.objectToIOR(echo).getProfile().getObjectKeyObject())
            .getUserKey().getBytes();
        // The first attempt ends in a forward, which the client sees as receive_other, and the
        // retry reaches Forwarded, which answers "forwarded:y".
        assertEquals("forwarded:y", stub.call("echo", "y"));
        assertTrue(events.contains("receive_other echo"));
        // Reset so calls to echo are served directly again.
        forwardFrom = null;
    }

    @Test
    public void anInterceptorsExceptionTakesTheRepliesCompletion() throws Exception {
        Echo echo = new Echo();
        server.connect(echo);
        // The interceptor throws INTERNAL with COMPLETED_NO, yet the test expects COMPLETED_YES,
        // the completion of the servant's reply.
        raise = true;
        try {
            Echo.stub(client, server.object_to_string(echo)).call("fail", "system");
            fail();
        } catch (INTERNAL e) {
            assertEquals(7, e.minor);
            assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
        } finally {
            raise = false;
        }
        try {
            ((Current) client.resolve_initial_references("PICurrent")).get_slot(slot + 1);
            fail();
        } catch (InvalidSlot expected) {
        }
    }

    @Test
    public void contextsAddedInSendReplyReachTheClient() throws Exception {
        Echo echo = new Echo();
        server.connect(echo);
        // Only events from this call are checked, since the list still holds earlier tests'
        // entries.
        int from = events.size();
        Echo.stub(client, server.object_to_string(echo)).call("echo", "x");
        assertTrue(events.toString(), events.subList(from, events.size()).contains("reply send_reply"));
    }

    @Test
    public void sendExceptionSeesTheServantsSystemException() throws Exception {
        Echo echo = new Echo();
        server.connect(echo);
        int from = events.size();
        try {
            Echo.stub(client, server.object_to_string(echo)).call("fail", "system");
            fail();
        } catch (NO_PERMISSION expected) {
        }
        // 1 is the reply status of a system exception, and 0 the value of COMPLETED_YES.
        assertTrue(events.toString(), events.subList(from, events.size())
            .contains("reply 1 IDL:omg.org/CORBA/NO_PERMISSION:1.0 42 0"));
    }

    @Test
    public void theServantSeesTheSlotsServerInterceptorsSet() throws Exception {
        Slot servant = new Slot();
        server.connect(servant);
        assertEquals("hello", Echo.stub(client, server.object_to_string(servant)).call("slot", "x"));
    }

    @Test
    public void codecsEncodeAndDecodeAnys() throws Exception {
        CodecFactory factory = (CodecFactory) client.resolve_initial_references("CodecFactory");
        Any any = client.create_any();
        any.insert_wstring("codec");
        // Encoding format 0 is CDR encapsulation, tried with GIOP versions 1.0 to 1.2.
        for (byte minor = 0; minor <= 2; minor++) {
            Codec codec = factory.create_codec(new Encoding((short) 0, (byte) 1, minor));
            // The Any holds a wstring, which GIOP 1.0 has no encoding for, so its round trip is
            // checked only above minor 0; the long value is checked for all three.
            if (minor > 0) {
                assertTrue(codec.decode(codec.encode(any)).equal(any));
            }
            Any number = client.create_any();
            number.insert_long(42);
            assertEquals(42, codec.decode_value(codec.encode_value(number),
                client.get_primitive_tc(TCKind.tk_long)).extract_long());
        }
        // The test expects format 1, and version 2.0 of format 0, to be refused with
        // UnknownEncoding.
        for (Encoding bad : new Encoding[] { new Encoding((short) 1, (byte) 1, (byte) 2),
                                             new Encoding((short) 0, (byte) 2, (byte) 0) }) {
            try {
                factory.create_codec(bad);
                fail();
            } catch (UnknownEncoding expected) {
            }
        }
    }
}
