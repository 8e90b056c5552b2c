/*
 * Runs calls from a client ORB to an Echo servant in a server ORB over loopback IIOP and checks
 * that results, one-way notes, large fragmented messages, user and system exceptions, timeouts and
 * dead targets reach the caller as the matching CORBA results. Both ORBs and the servant are
 * shared by all tests; the static block connects the servant and stringifies its reference before
 * any test runs, and both ORBs are destroyed after the class.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.Echo;
import com.ibm.rmi.TestORBs;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TIMEOUT;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.UnknownException;

public class RemoteInvocationTest {

    static final com.ibm.CORBA.iiop.ORB server = TestORBs.init("com.ibm.CORBA.LocalHost", "127.0.0.1");

    /**
     * The client's settings feed the tests: the RequestTimeout for the sleep call and the
     * FragmentSize of 1024 for the long echo.
     */
    static final com.ibm.CORBA.iiop.ORB client = TestORBs.init("com.ibm.CORBA.LocalHost", "127.0.0.1",
        "com.ibm.CORBA.RequestTimeout", "1", "com.ibm.CORBA.FragmentSize", "1024",
        "com.ibm.CORBA.requestRetriesCount", "2", "com.ibm.CORBA.enableLocateRequest", "true");

    static final Echo echo = new Echo();

    static final String ref;
    static {
        server.connect(echo);
        ref = server.object_to_string(echo);
    }

    @AfterClass
    public static void destroy() {
        client.destroy();
        server.destroy();
    }

    @Test
    public void callsReachTheServantAndTheirResultsComeBack() throws Exception {
        Echo.Stub stub = Echo.stub(client, ref);
        assertEquals("echo:hi", stub.call("echo", "hi"));
        assertTrue(stub._is_a(Echo.ID));
        assertFalse(stub._is_a("IDL:test/Other:1.0"));
        assertFalse(stub._non_existent());
        // "note" gives no reply to wait on, so the test polls the servant's notes queue for up to
        // five seconds to see it arrive.
        stub.call("note", "oneway");
        assertEquals("oneway", echo.notes.poll(5, TimeUnit.SECONDS));
        StringBuilder large = new StringBuilder();
        // Builds a string of at least 100000 characters, far over the 1024 fragment size, so the
        // request and reply must be split and joined again.
        while (large.length() < 100000) {
            large.append("fragments ").append(large.length());
        }
        assertEquals("echo:" + large, stub.call("echo", large.toString()));
    }

    @Test
    public void exceptionsReachTheCaller() throws Exception {
        Echo.Stub stub = Echo.stub(client, ref);
        try {
            stub.call("fail", "user");
            fail();
        } catch (ApplicationException e) {
            // The ApplicationException's stream starts with the repository id, followed by the
            // message, as the two reads check.
            assertEquals("IDL:test/Oops:1.0", e.getId());
            assertEquals("IDL:test/Oops:1.0", e.getInputStream().read_string());
            assertEquals("oops", e.getInputStream().read_string());
        }
        try {
            stub.call("fail", "system");
            fail();
        } catch (NO_PERMISSION e) {
            assertEquals(42, e.minor);
            assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
        }
        try {
            stub.call("fail", "runtime");
            fail();
        } catch (UnknownException e) {
            assertEquals("boom", e.originalEx.getMessage());
            assertTrue(e.originalEx instanceof IllegalStateException);
        }
        try {
            // The test relies on a sleep of 3000 outlasting the client's RequestTimeout; the
            // servant may still have run the call, hence COMPLETED_MAYBE.
            stub.call("sleep", "3000");
            fail();
        } catch (TIMEOUT e) {
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
        }
    }

    @Test
    public void aWriteThatTimesOutFailsTheRequest() throws Exception {
        com.ibm.CORBA.iiop.ORB writer = TestORBs.init("com.ibm.CORBA.TransportMode", "Pluggable",
                                                      "com.ibm.CORBA.SocketWriteTimeout", "1");
        // The socket is bound but never accepts or reads, and its receive buffer is small, so a
        // large write stalls until the writer ORB's SocketWriteTimeout fails the call.
        try (ServerSocket deaf = new ServerSocket()) {
            deaf.setReceiveBufferSize(4096);
            deaf.bind(new InetSocketAddress("127.0.0.1", 0));
            // 16 << 20 is 16777216 characters, far more than the stalled connection can take in.
            char[] big = new char[16 << 20];
            Arrays.fill(big, 'x');
            Echo.stub(writer, "corbaloc:iiop:1.2@127.0.0.1:" + deaf.getLocalPort() + "/k")
                .call("echo", new String(big));
            fail();
        } catch (COMM_FAILURE e) {
            assertTrue(e.getCause() instanceof IIOPOutputStream.SocketWriteTimeOutException);
            assertTrue(e.getCause().getMessage(),
                       e.getCause().getMessage().startsWith("Socket write timed out for connection to 127.0.0.1 at port "));
        } finally {
            writer.destroy();
        }
    }

    @Test
    public void disconnectedObjectsAndClosedPortsFail() throws Exception {
        Echo gone = new Echo();
        server.connect(gone);
        Echo.Stub stub = Echo.stub(client, server.object_to_string(gone));
        assertEquals("echo:x", stub.call("echo", "x"));
        // After disconnect the server no longer knows the object, so calls fail with
        // OBJECT_NOT_EXIST and _non_existent turns true.
        server.disconnect(gone);
        try {
            stub.call("echo", "x");
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }
        assertTrue(stub._non_existent());
        // Nothing is expected to listen on this port, so the connect failure surfaces as TRANSIENT
        // with a COMM_FAILURE cause.
        String closed = "corbaloc:iiop:1.2@127.0.0.1:" + Echo.freePort() + "/key";
        try {
            Echo.stub(client, closed).call("echo", "x");
            fail();
        } catch (TRANSIENT e) {
            assertTrue(e.getCause() instanceof org.omg.CORBA.COMM_FAILURE);
        }
    }
}
