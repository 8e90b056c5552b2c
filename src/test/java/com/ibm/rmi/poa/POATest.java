/*
 * Drives the ORB's Portable Object Adapter: activation with system and user ids, implicit
 * activation, child POAs, POA manager states, DSI servants, servant activators and locators,
 * default servants, adapter activators and persistent references that outlive a server process.
 * Most tests make their own server and client ORBs, get the root POA through activeRoot, create
 * references on the server side and invoke them from the client through call. The servants answer
 * with the object id the POACurrent reports, so each reply shows which id the request was
 * dispatched to. The persistence test runs main in a child process through serve and reads the
 * references it prints.
 */
package com.ibm.rmi.poa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.Echo;
import com.ibm.rmi.TestORBs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NVList;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Policy;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicyValue;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POAManagerPackage.State;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

public class POATest {

    /** echo returns the object id the POACurrent gives with the argument. */
    static class EchoServant extends Servant implements InvokeHandler {
        /**
         * Used to resolve the POACurrent during _invoke; it must be the ORB whose POA dispatches
         * the request.
         */
        final org.omg.CORBA.ORB orb;

        EchoServant(org.omg.CORBA.ORB orb) {
            this.orb = orb;
        }

        public String[] _all_interfaces(POA poa, byte[] oid) {
            return new String[] { Echo.ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                byte[] oid = ((org.omg.PortableServer.Current)
                    orb.resolve_initial_references("POACurrent")).get_object_id();
                String arg = in.read_string();
                OutputStream out = rh.createReply();
                // ISO-8859-1 maps each byte to one char, so any object id, system-generated bytes
                // included, becomes the same string the test builds from that id.
                out.write_string(new String(oid, "ISO-8859-1") + ":" + arg);
                return out;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String call(org.omg.CORBA.ORB client, org.omg.CORBA.ORB server, org.omg.CORBA.Object ref)
        throws Exception {
        // The reference is stringified by the server ORB and turned into a stub by the client ORB,
        // so every call crosses between the two.
        return Echo.stub(client, server.object_to_string(ref)).call("echo", "x");
    }

    @Test
    public void servantsAreServedThroughThePOA() throws Exception {
        org.omg.CORBA.ORB server = TestORBs.init("com.ibm.CORBA.LocalHost", "127.0.0.1");
        org.omg.CORBA.ORB client = TestORBs.init();
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        // The root's POA manager must be active before any call can be served; child POAs given
        // this manager share its state.
        root.the_POAManager().activate();

        EchoServant servant = new EchoServant(server);
        byte[] oid = root.activate_object(servant);
        org.omg.CORBA.Object ref = root.id_to_reference(oid);
        assertEquals(new String(oid, "ISO-8859-1") + ":x", call(client, server, ref));
        assertEquals(true, Echo.stub(client, server.object_to_string(ref))._is_a(Echo.ID));

        // USER_ID makes the caller supply ids, and PERSISTENT keeps references valid across server
        // runs.
        POA child = root.create_POA("child", root.the_POAManager(), new org.omg.CORBA.Policy[] {
            root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT) });
        EchoServant chosen = new EchoServant(server);
        child.activate_object_with_id("chosen".getBytes(), chosen);
        assertEquals("chosen:x", call(client, server, child.id_to_reference("chosen".getBytes())));
        assertEquals(child, root.find_POA("child", false));

        EchoServant implicit = new EchoServant(server);
        // _this_object activates the servant in the root POA, which allows implicit activation;
        // servant_to_id then finds its system id.
        org.omg.CORBA.Object implicitRef = implicit._this_object(server);
        assertEquals(new String(root.servant_to_id(implicit), "ISO-8859-1") + ":x",
                     call(client, server, implicitRef));

        // While the manager discards, requests are refused and the client sees TRANSIENT.
        root.the_POAManager().discard_requests(false);
        try {
            call(client, server, ref);
            fail();
        } catch (TRANSIENT expected) {
        }
        // The manager is activated again first, so the failure below comes from the deactivated
        // object, not from discarding.
        root.the_POAManager().activate();
        root.deactivate_object(oid);
        try {
            call(client, server, ref);
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }

        try {
            // implicit is already active in root, so a second activation is refused.
            root.activate_object(implicit);
            fail();
        } catch (ServantAlreadyActive expected) {
        }
        try {
            // oid was deactivated above, so deactivating it again fails.
            root.deactivate_object(oid);
            fail();
        } catch (ObjectNotActive expected) {
        }
        try {
            // child uses USER_ID, where system-assigned activation is not allowed.
            child.activate_object(new EchoServant(server));
            fail("USER_ID");
        } catch (WrongPolicy expected) {
        }
        try {
            ((org.omg.PortableServer.Current) server.resolve_initial_references("POACurrent")).get_POA();
            fail("outside a request");
        } catch (org.omg.PortableServer.CurrentPackage.NoContext expected) {
        }
        try {
            // The root POA does not use a servant manager, so asking for one raises WrongPolicy.
            root.get_servant_manager();
            fail();
        } catch (WrongPolicy expected) {
        }
        try {
            // A POA named "child" already exists under root, so creation fails whatever manager
            // and policies are given.
            root.create_POA("child", null, new org.omg.CORBA.Policy[0]);
            fail();
        } catch (AdapterAlreadyExists expected) {
        }

        // Shutting down with wait leaves the POA manager inactive, as the state check confirms.
        server.shutdown(true);
        assertEquals(State.INACTIVE, root.the_POAManager().get_state());
        client.destroy();
        server.destroy();
    }

    /**
     * Returns the root POA with its manager active so requests can be served.
     */
    static POA activeRoot(org.omg.CORBA.ORB server) throws Exception {
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        return root;
    }

    /** A DSI servant of echo. */
    static class DynamicEcho extends org.omg.PortableServer.DynamicImplementation {
        public String[] _all_interfaces(POA poa, byte[] oid) {
            return new String[] { Echo.ID };
        }

        public void invoke(ServerRequest request) {
            // The Any's type is set first so arguments(args) can unmarshal the in-parameter into
            // it; its value is read only after that call.
            Any arg = _orb().create_any();
            arg.type(_orb().get_primitive_tc(TCKind.tk_string));
            NVList args = _orb().create_list(1);
            args.add_value("text", arg, ARG_IN.value);
            request.arguments(args);
            Any result = _orb().create_any();
            result.insert_string("dsi:" + arg.extract_string());
            request.set_result(result);
        }
    }

    @Test
    public void aDynamicServantIsServedThroughThePOA() throws Exception {
        org.omg.CORBA.ORB server = TestORBs.init();
        org.omg.CORBA.ORB client = TestORBs.init();
        POA root = activeRoot(server);
        assertEquals("dsi:x", call(client, server, root.servant_to_reference(new DynamicEcho())));
        client.destroy();
        server.destroy();
    }

    /**
     * The servant activator, servant locator and adapter activator of the
     * tests: it logs its calls, with "?" where the POACurrent is not that of
     * the call, and forwards the object "away" to forward.
     */
    static class Manager extends LocalObject
        implements ServantActivator, ServantLocator, AdapterActivator {
        final org.omg.CORBA.ORB orb;
        /**
         * StringBuffer is synchronized, since the locator is called from two threads in the
         * locating test.
         */
        final StringBuffer log = new StringBuffer();
        /**
         * Target of the ForwardRequest raised for the object id "away"; the test sets it before
         * such a call.
         */
        org.omg.CORBA.Object forward;

        Manager(org.omg.CORBA.ORB orb) {
            this.orb = orb;
        }

        /**
         * Shared by incarnate, preinvoke and postinvoke: logs the call with ";" when the
         * POACurrent names the same POA and object id as the call and "?;" otherwise, then
         * forwards "away" or returns a new EchoServant.
         */
        Servant note(String call, byte[] oid, POA poa) throws ForwardRequest {
            boolean right = false;
            try {
                org.omg.PortableServer.Current current =
                    (org.omg.PortableServer.Current) orb.resolve_initial_references("POACurrent");
                right = current.get_POA() == poa && Arrays.equals(current.get_object_id(), oid);
            } catch (NoContext | org.omg.CORBA.ORBPackage.InvalidName e) {
                // not right
            }
            log.append(call + " " + new String(oid) + (right ? ";" : "?;"));
            if (new String(oid).equals("away")) {
                throw new ForwardRequest(forward);
            }
            return new EchoServant(orb);
        }

        public Servant incarnate(byte[] oid, POA poa) throws ForwardRequest {
            return note("incarnate", oid, poa);
        }

        public void etherealize(byte[] oid, POA poa, Servant servant, boolean cleanup, boolean more) {
            log.append("etherealize " + new String(oid) + ";");
        }

        public Servant preinvoke(byte[] oid, POA poa, String op, CookieHolder cookie)
            throws ForwardRequest {
            Servant servant = note("preinvoke", oid, poa);
            try {
                // The 200 ms pause keeps one request inside preinvoke long enough for a second to
                // arrive, so the single-thread test can show the two are not interleaved.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return servant;
        }

        public void postinvoke(byte[] oid, POA poa, String op, Object cookie, Servant servant) {
            try {
                // postinvoke cannot declare ForwardRequest, so one raised by note is rethrown
                // unchecked.
                note("postinvoke", oid, poa);
            } catch (ForwardRequest e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean unknown_adapter(POA parent, String name) {
            try {
                // Only the name "made" gets a POA, created with a null manager and no policies;
                // any other name returns false, which makes find_POA raise AdapterNonExistent.
                return name.equals("made")
                    && parent.create_POA(name, null, new Policy[0]) != null;
            } catch (AdapterAlreadyExists | org.omg.PortableServer.POAPackage.InvalidPolicy e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void servantManagersDefaultServantsAndAdapterActivatorsServe() throws Exception {
        org.omg.CORBA.ORB server = TestORBs.init();
        org.omg.CORBA.ORB client = TestORBs.init();
        POA root = activeRoot(server);
        Manager manager = new Manager(server);

        POA activating = root.create_POA("activating", root.the_POAManager(), new Policy[] {
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER) });
        // Creating a reference activates nothing; the servant comes from the manager on the first
        // request.
        org.omg.CORBA.Object a = activating.create_reference_with_id("a".getBytes(), Echo.ID);
        try {
            // The POA requires a servant manager, and none is set yet.
            call(client, server, a);
            fail("no servant manager");
        } catch (OBJ_ADAPTER expected) {
        }
        activating.set_servant_manager(manager);
        manager.forward = a;
        assertEquals("a:x", call(client, server, a));
        // incarnate for "away" forwards to a, which is still active from the call before, so "a:x"
        // comes back with no second incarnate of a.
        assertEquals("a:x", call(client, server,
                                 activating.create_reference_with_id("away".getBytes(), Echo.ID)));
        // Deactivation etherealizes a, so the next call incarnates it again, and destroying the
        // POA with etherealize set etherealizes that second incarnation.
        activating.deactivate_object("a".getBytes());
        assertEquals("a:x", call(client, server, a));
        activating.destroy(true, true);
        // Each entry ends in ";" and none in "?;", so the POACurrent must match the object during
        // every incarnate.
        assertEquals("incarnate a;incarnate away;etherealize a;incarnate a;etherealize a;",
                     manager.log.toString());
        try {
            // get_servant needs USE_DEFAULT_SERVANT, which this POA lacks.
            activating.get_servant();
            fail();
        } catch (WrongPolicy expected) {
        }

        // NON_RETAIN with a servant manager makes the POA call the locator around each request,
        // and SINGLE_THREAD_MODEL serializes the requests of this POA.
        POA locating = root.create_POA("locating", root.the_POAManager(), new Policy[] {
            root.create_thread_policy(ThreadPolicyValue.SINGLE_THREAD_MODEL),
            root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER) });
        locating.set_servant_manager(manager);
        org.omg.CORBA.Object l = locating.create_reference_with_id("l".getBytes(), Echo.ID);
        Thread other = new Thread(() -> {
            try {
                call(client, server, l);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Cleared so only the two requests' locator calls are compared.
        manager.log.setLength(0);
        other.start();
        assertEquals("l:x", call(client, server, l));
        other.join();
        // Strict pairs show the second request waited for the first's postinvoke despite the 200
        // ms pause in preinvoke.
        assertEquals("preinvoke l;postinvoke l;preinvoke l;postinvoke l;", manager.log.toString());

        // MULTIPLE_ID with USE_DEFAULT_SERVANT lets one servant answer every id.
        POA defaulting = root.create_POA("defaulting", root.the_POAManager(), new Policy[] {
            root.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID),
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT) });
        try {
            // No default servant has been set yet.
            defaulting.get_servant();
            fail();
        } catch (NoServant expected) {
        }
        defaulting.set_servant(new EchoServant(server));
        assertEquals("d:x", call(client, server,
                                 defaulting.create_reference_with_id("d".getBytes(), Echo.ID)));

        root.the_activator(manager);
        // find_POA with activate true asks the adapter activator about an unknown name, and
        // Manager creates "made".
        assertEquals("made", root.find_POA("made", true).the_name());
        try {
            root.find_POA("other", true);
            fail();
        } catch (AdapterNonExistent expected) {
        }
        client.destroy();
        server.destroy();
    }

    @Test
    public void locateRequestsFindManagedAndDefaultServants() throws Exception {
        org.omg.CORBA.ORB server = TestORBs.init();
        // Only the client sends locate requests, so the server must locate objects whose servants
        // come from a manager or a default servant.
        org.omg.CORBA.ORB client = TestORBs.init("com.ibm.CORBA.enableLocateRequest", "true");
        POA root = activeRoot(server);
        POA act = root.create_POA("act", root.the_POAManager(), new Policy[] {
            root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER) });
        act.set_servant_manager(new Manager(server));
        POA def = root.create_POA("def", root.the_POAManager(), new Policy[] {
            root.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID),
            root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT) });
        def.set_servant(new EchoServant(server));
        // Manager's incarnate supplies the servant for "a", and the default servant answers for
        // "d" with the request's id.
        assertEquals("a:x", call(client, server, act.create_reference_with_id("a".getBytes(), Echo.ID)));
        assertEquals("d:x", call(client, server, def.create_reference_with_id("d".getBytes(), Echo.ID)));
        client.destroy();
        server.destroy();
    }

    @Test
    public void anAdapterActivatorMakesThePOAOfARequest() throws Exception {
        org.omg.CORBA.ORB server = TestORBs.init();
        org.omg.CORBA.ORB client = TestORBs.init();
        POA root = activeRoot(server);
        Policy[] policies = new Policy[] {
            root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT) };
        POA users = root.create_POA("users", root.the_POAManager(), policies);
        users.activate_object_with_id("alice".getBytes(), new EchoServant(server));
        org.omg.CORBA.Object alice = users.id_to_reference("alice".getBytes());
        // Destroyed without etherealizing and waiting for completion; the persistent reference
        // alice outlives its POA.
        users.destroy(false, true);
        // The activator recreates "users" with the same policies and reactivates "alice", so a
        // request on the old reference finds a POA and servant again.
        root.the_activator(new Manager(server) {
            public boolean unknown_adapter(POA parent, String name) {
                try {
                    parent.create_POA(name, parent.the_POAManager(), policies)
                        .activate_object_with_id("alice".getBytes(), new EchoServant(server));
                    return true;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertEquals("alice:x", call(client, server, alice));
        client.destroy();
        server.destroy();
    }

    /**
     * A server for transientReferencesDieWithTheirServer, on the port of the
     * argument: it prints a transient and a persistent reference, then runs
     * until it is ended.
     */
    public static void main(String[] args) throws Exception {
        org.omg.CORBA.ORB server = TestORBs.init("com.ibm.CORBA.ListenerPort", args[0]);
        POA root = activeRoot(server);
        POA kept = root.create_POA("kept", root.the_POAManager(), new Policy[] {
            root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT) });
        kept.activate_object_with_id("p".getBytes(), new EchoServant(server));
        // The root POA's reference is transient and the one from "kept" persistent with id "p";
        // serve and the test rely on this printing order.
        System.out.println(server.object_to_string(root.servant_to_reference(new EchoServant(server))));
        System.out.println(server.object_to_string(kept.id_to_reference("p".getBytes())));
        // run blocks, keeping the server up until the process is ended.
        server.run();
    }

    /**
     * Starts a server process on the port and adds its references to refs.
     */
    static Process serve(String port, List<String> refs) throws Exception {
        // Starts a new JVM on this class path that runs main with the port, its error output shown
        // in this process.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), POATest.class.getName(), port)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Reads until two lines starting with "IOR:" are collected or the output ends; other lines
        // are skipped.
        for (String line; refs.size() < 2 && (line = out.readLine()) != null; ) {
            if (line.startsWith("IOR:")) {
                refs.add(line);
            }
        }
        return p;
    }

    @Test
    public void transientReferencesDieWithTheirServer() throws Exception {
        // A fixed port lets both server runs listen on the same address, which the persistent
        // reference names.
        String port = String.valueOf(Echo.freePort());
        List<String> refs = new ArrayList<String>();
        Process first = serve(port, refs);
        first.destroy();
        // Waits for the first process to end so its port is free before the second starts.
        first.waitFor();
        Process second = serve(port, new ArrayList<String>());
        org.omg.CORBA.ORB client = TestORBs.init();
        try {
            try {
                // The second run cannot serve the first run's transient reference, so
                // OBJECT_NOT_EXIST is expected.
                Echo.stub(client, refs.get(0)).call("echo", "x");
                fail("a transient reference of the first run");
            } catch (OBJECT_NOT_EXIST expected) {
            }
            // The persistent reference reaches the second run, whose "kept" POA holds "p" again.
            assertEquals("p:x", Echo.stub(client, refs.get(1)).call("echo", "x"));
        } finally {
            second.destroy();
        }
        client.destroy();
    }

    @Test
    public void thePOACurrentMayBeAskedForFirst() throws Exception {
        org.omg.CORBA.ORB orb = TestORBs.init();
        // POACurrent is resolved before RootPOA has been asked for in this ORB.
        assertTrue(orb.resolve_initial_references("POACurrent")
                   instanceof org.omg.PortableServer.Current);
        orb.destroy();
    }
}
