/*
 * Starts one server ORB on a free port and checks that client ORBs find the objects it registers
 * or publishes by name. The clients reach it through bootstrap host and port settings and through
 * -ORBInitRef and -ORBDefaultInitRef corbaloc URLs. The tests also check that the clients list the
 * server's names. The server is shared, so names registered by one test stay for the others; each
 * test destroys its own clients in finally.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.Echo;
import com.ibm.rmi.TestORBs;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;

public class InitialReferencesTest {

    /**
     * Chosen once before the server starts; ListenerPort pins the server there, so the corbaloc
     * URLs and bootstrap settings can name it.
     */
    static final int port;
    static final ORB server;
    static {
        try {
            port = Echo.freePort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        server = TestORBs.init("com.ibm.CORBA.LocalHost", "127.0.0.1",
                               "com.ibm.CORBA.ListenerPort", String.valueOf(port));
    }

    @AfterClass
    public static void destroy() {
        server.destroy();
    }

    /**
     * Resolution returns a plain object, so call wraps it in an Echo stub by sharing its delegate.
     * It expects the target to answer "echo" with "echo:x".
     */
    static String call(org.omg.CORBA.Object ref) throws Exception {
        Echo.Stub stub = new Echo.Stub();
        stub._set_delegate(((ObjectImpl) ref)._get_delegate());
        return stub.call("echo", "x");
    }

    @Test
    public void clientsResolveWhatTheServerRegistered() throws Exception {
        Echo registered = new Echo();
        server.connect(registered);
        server.register_initial_reference("Registered", registered);
        Echo published = new Echo();
        server.connect(published);
        // Unlike register_initial_reference above, this makes the object reachable by a corbaloc
        // key of "Published".
        server.publishINSService("Published", published);

        String loc = "corbaloc:iiop:1.2@127.0.0.1:" + port;
        // One client finds names through the server's bootstrap port. The other names "Mine"
        // explicitly and resolves "Published" through the default corbaloc plus that key.
        ORB client = (ORB) org.omg.CORBA.ORB.init(new String[] {
            "-ORBInitialHost", "127.0.0.1", "-ORBInitialPort", String.valueOf(port) },
            TestORBs.props());
        ORB urls = (ORB) org.omg.CORBA.ORB.init(new String[] {
            "-ORBInitRef", "Mine=" + loc + "/Published", "-ORBDefaultInitRef", loc },
            TestORBs.props());
        try {
            assertEquals("echo:x", call(client.resolve_initial_references("Registered")));
            assertEquals("echo:x", call(urls.resolve_initial_references("Mine")));
            assertEquals("echo:x", call(urls.resolve_initial_references("Published")));
            assertTrue(Arrays.asList(client.list_initial_services_remote(
                new String[] { "127.0.0.1", String.valueOf(port) })).containsAll(
                    Arrays.asList("Registered", "Published")));
            // A name the server never registered raises InvalidName.
            try {
                client.resolve_initial_references("Unknown");
                fail();
            } catch (InvalidName expected) {
            }
        } finally {
            client.destroy();
            urls.destroy();
        }
    }

    static void registerEcho(String name) throws InvalidName {
        Echo echo = new Echo();
        server.connect(echo);
        server.register_initial_reference(name, echo);
    }

    @Test
    public void registeredReferencesAreServedByName() throws Exception {
        registerEcho("EchoService");
        int clientPort = Echo.freePort();
        // The client gets its own free listener port, so a corbaloc aimed at it reaches an ORB
        // that holds nothing under "Nothing".
        ORB client = TestORBs.init("org.omg.CORBA.ORBDefaultInitRef", "corbaloc::127.0.0.1:" + port,
                                   "com.ibm.CORBA.ListenerPort", String.valueOf(clientPort));
        try {
            assertEquals("echo:x", call(client.resolve_initial_references("EchoService")));
            try {
                // an ORB that has published nothing
                call(client.string_to_object("corbaloc::127.0.0.1:" + clientPort + "/Nothing"));
                fail();
            } catch (OBJECT_NOT_EXIST expected) {
            }
        } finally {
            client.destroy();
        }
    }

    @Test
    public void theListHasThePOAAndTheBootstrapServersNames() throws Exception {
        registerEcho("Listed");
        ORB client = TestORBs.init("org.omg.CORBA.ORBInitialHost", "127.0.0.1",
                                   "org.omg.CORBA.ORBInitialPort", String.valueOf(port));
        // No server listens on this fresh port, yet its list must still contain RootPOA, so that
        // name comes from the local ORB itself.
        ORB alone = TestORBs.init("org.omg.CORBA.ORBInitialHost", "127.0.0.1",
                                  "org.omg.CORBA.ORBInitialPort", String.valueOf(Echo.freePort()));
        try {
            assertTrue(Arrays.asList(client.list_initial_services()).containsAll(
                Arrays.asList("RootPOA", "POACurrent", "Listed")));
            assertTrue(Arrays.asList(alone.list_initial_services()).contains("RootPOA"));
        } finally {
            client.destroy();
            alone.destroy();
        }
    }
}
