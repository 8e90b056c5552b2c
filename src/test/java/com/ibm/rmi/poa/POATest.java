package com.ibm.rmi.poa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.rmi.Echo;
import com.ibm.rmi.TestORBs;

import org.junit.Test;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.POAManagerPackage.State;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

public class POATest {

    /** echo returns the object id the POACurrent gives with the argument. */
    static class EchoServant extends Servant implements InvokeHandler {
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
                out.write_string(new String(oid, "ISO-8859-1") + ":" + arg);
                return out;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String call(org.omg.CORBA.ORB client, org.omg.CORBA.ORB server, org.omg.CORBA.Object ref)
        throws Exception {
        return Echo.stub(client, server.object_to_string(ref)).call("echo", "x");
    }

    @Test
    public void servantsAreServedThroughThePOA() throws Exception {
        org.omg.CORBA.ORB server = TestORBs.init("com.ibm.CORBA.LocalHost", "127.0.0.1");
        org.omg.CORBA.ORB client = TestORBs.init();
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();

        EchoServant servant = new EchoServant(server);
        byte[] oid = root.activate_object(servant);
        org.omg.CORBA.Object ref = root.id_to_reference(oid);
        assertEquals(new String(oid, "ISO-8859-1") + ":x", call(client, server, ref));
        assertEquals(true, Echo.stub(client, server.object_to_string(ref))._is_a(Echo.ID));

        POA child = root.create_POA("child", root.the_POAManager(), new org.omg.CORBA.Policy[] {
            root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT) });
        EchoServant chosen = new EchoServant(server);
        child.activate_object_with_id("chosen".getBytes(), chosen);
        assertEquals("chosen:x", call(client, server, child.id_to_reference("chosen".getBytes())));
        assertEquals(child, root.find_POA("child", false));

        EchoServant implicit = new EchoServant(server);
        org.omg.CORBA.Object implicitRef = implicit._this_object(server);
        assertEquals(new String(root.servant_to_id(implicit), "ISO-8859-1") + ":x",
                     call(client, server, implicitRef));

        root.the_POAManager().discard_requests(false);
        try {
            call(client, server, ref);
            fail();
        } catch (TRANSIENT expected) {
        }
        root.the_POAManager().activate();
        root.deactivate_object(oid);
        try {
            call(client, server, ref);
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }

        try {
            root.activate_object(implicit);
            fail();
        } catch (ServantAlreadyActive expected) {
        }
        try {
            root.deactivate_object(oid);
            fail();
        } catch (ObjectNotActive expected) {
        }
        try {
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
            root.get_servant_manager();
            fail();
        } catch (WrongPolicy expected) {
        }
        try {
            root.create_POA("child", null, new org.omg.CORBA.Policy[0]);
            fail();
        } catch (AdapterAlreadyExists expected) {
        }

        server.shutdown(true);
        assertEquals(State.INACTIVE, root.the_POAManager().get_state());
        client.destroy();
        server.destroy();
    }
}
