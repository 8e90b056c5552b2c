/*
 * Drives dynamic invocation against an Echo servant served by a second ORB in the same JVM. It
 * covers synchronous, deferred, multiple-deferred and oneway requests, and user exceptions with
 * and without a declared exception list. It also covers a DSI servant that answers both a stub and
 * a DII request. The static block connects the servant to the server ORB and turns its stringified
 * reference into a client-side ObjectImpl, so each request goes from the client ORB to the server
 * ORB. Both ORBs are destroyed after the class.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.Echo;
import com.ibm.rmi.TestORBs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

public class DynamicInvocationTest {

    /**
     * The key repeats the host TestORBs already sets; Properties keeps the later put, so the value
     * is unchanged.
     */
    static final ORB server = TestORBs.init("com.ibm.CORBA.LocalHost", "127.0.0.1");
    static final ORB client = TestORBs.init();
    static final Echo echo = new Echo();
    static final ObjectImpl ref;
    static {
        server.connect(echo);
        ref = (ObjectImpl) client.string_to_object(server.object_to_string(echo));
    }

    /**
     * An exception TypeCode with one string member "msg". The encoded exception starts with its
     * repository id, so both the DSI servant and the assertions write or read the id string before
     * the message.
     */
    static final TypeCode OOPS = server.create_exception_tc("IDL:test/Oops:1.0", "Oops",
        new StructMember[] { new StructMember("msg", server.get_primitive_tc(TCKind.tk_string), null) });

    @AfterClass
    public static void destroy() {
        client.destroy();
        server.destroy();
    }

    /**
     * Arguments are added in a fixed order: in a, inout b, then an out argument typed as string
     * with no value, plus a long return type. check relies on this order, with index 1 the inout
     * and index 2 the out.
     */
    static Request add(int a, int b) {
        Request r = ref._request("add");
        r.add_in_arg().insert_long(a);
        r.add_inout_arg().insert_long(b);
        r.add_out_arg().type(client.get_primitive_tc(TCKind.tk_string));
        r.set_return_type(client.get_primitive_tc(TCKind.tk_long));
        return r;
    }

    /**
     * Per the assertions, add(2, 5) must return 7, leave the inout at 10 and set the out argument
     * to "sum".
     */
    static void check(Request r, int a, int b) throws Exception {
        assertEquals(a + b, r.return_value().extract_long());
        assertEquals(2 * b, r.arguments().item(1).value().extract_long());
        assertEquals("sum", r.arguments().item(2).value().extract_string());
    }

    /**
     * Sends one string; the oneway check below finds it in the servant's notes queue.
     */
    static Request note(String text) {
        Request r = ref._request("note");
        r.add_in_arg().insert_string(text);
        return r;
    }

    @Test
    public void requestsAreInvokedDeferredAndOneway() throws Exception {
        Request r = add(2, 5);
        r.invoke();
        check(r, 2, 5);

        Request deferred = add(1, 1);
        // send_deferred returns at once; get_response then blocks until the reply arrives and
        // fills in this same Request.
        deferred.send_deferred();
        deferred.get_response();
        check(deferred, 1, 1);

        // The deferred request's reply was already taken by get_response, so nothing is pending
        // before the multiple send.
        assertFalse(client.poll_next_response());
        Request[] two = { add(3, 4), add(10, 20) };
        client.send_multiple_requests_deferred(two);
        Request first = client.get_next_response();
        Request second = client.get_next_response();
        // Replies may come back in either order, so the two sets are compared rather than matching
        // first to two[0].
        assertEquals(new HashSet<Request>(Arrays.asList(two)),
                     new HashSet<Request>(Arrays.asList(first, second)));
        check(two[0], 3, 4);
        check(two[1], 10, 20);

        note("one").send_oneway();
        client.send_multiple_requests_oneway(new Request[] { note("two") });
        // Oneway requests get no reply, so the test waits up to five seconds for each note the
        // servant records; their order is not fixed.
        assertEquals(new HashSet<String>(Arrays.asList("one", "two")), new HashSet<String>(Arrays.asList(
            echo.notes.poll(5, TimeUnit.SECONDS), echo.notes.poll(5, TimeUnit.SECONDS))));

        ExceptionList exceptions = client.create_exception_list();
        exceptions.add(OOPS);
        NVList args = client.create_list(1);
        args.add(ARG_IN.value).value().insert_string("user");
        // Declaring OOPS lets the ORB decode the user exception into an UnknownUserException whose
        // Any carries the OOPS TypeCode. Its stream yields the id and then the "oops" message.
        Request failing = ref._create_request(null, "fail", args, null, exceptions, null);
        failing.invoke();
        Any thrown = ((UnknownUserException) failing.env().exception()).except;
        assertTrue(thrown.type().equal(OOPS));
        InputStream in = thrown.create_input_stream();
        assertEquals("IDL:test/Oops:1.0", in.read_string());
        assertEquals("oops", in.read_string());
    }

    @Test
    public void unlistedExceptionsAndEarlyResponsesFail() throws Exception {
        NVList args = client.create_list(1);
        args.add(ARG_IN.value).value().insert_string("user");
        // No exception list is given here, so the client cannot type the user exception and the
        // environment holds UNKNOWN instead.
        Request failing = ref._create_request(null, "fail", args, null);
        failing.invoke();
        assertTrue(failing.env().exception() instanceof UNKNOWN);
        try {
            // This request was never sent deferred, so asking for its response must raise
            // BAD_INV_ORDER.
            add(1, 2).get_response();
            fail();
        } catch (BAD_INV_ORDER expected) {
        }
    }

    /** A DSI servant of echo and fail. */
    static class DynamicEcho extends DynamicImplementation {
        public String[] _ids() {
            return new String[] { Echo.ID };
        }

        /**
         * The argument Any is typed as a string before request.arguments unmarshals into it. An
         * "echo" operation answers "dsi:" plus the text. Any other operation raises OOPS, built by
         * writing the id and the text to a stream and reading them back into an Any of that type.
         */
        public void invoke(ServerRequest request) {
            Any arg = server.create_any();
            arg.type(server.get_primitive_tc(TCKind.tk_string));
            NVList args = server.create_list(1);
            args.add_value("text", arg, ARG_IN.value);
            request.arguments(args);
            if (request.operation().equals("echo")) {
                Any result = server.create_any();
                result.insert_string("dsi:" + arg.extract_string());
                request.set_result(result);
            } else {
                OutputStream out = server.create_output_stream();
                out.write_string("IDL:test/Oops:1.0");
                out.write_string(arg.extract_string());
                Any ex = server.create_any();
                ex.read_value(out.create_input_stream(), OOPS);
                request.set_exception(ex);
            }
        }
    }

    @Test
    public void aDynamicServantAnswersRequestsAndStubs() throws Exception {
        DynamicEcho dsi = new DynamicEcho();
        server.connect(dsi);
        String ior = server.object_to_string(dsi);
        Echo.Stub stub = Echo.stub(client, ior);
        // The same servant is reached by a static stub here and by a DII request on the stub
        // below.
        assertEquals("dsi:x", stub.call("echo", "x"));
        assertTrue(stub._is_a(Echo.ID));
        Request r = stub._request("echo");
        r.add_in_arg().insert_string("y");
        r.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        r.invoke();
        assertEquals("dsi:y", r.return_value().extract_string());
        // Through the stub the reply stream is raw, so the repository id is read first and then
        // the text passed to "fail".
        try {
            stub.call("fail", "why");
            fail();
        } catch (ApplicationException e) {
            assertEquals("IDL:test/Oops:1.0", e.getInputStream().read_string());
            assertEquals("why", e.getInputStream().read_string());
        }
    }
}
