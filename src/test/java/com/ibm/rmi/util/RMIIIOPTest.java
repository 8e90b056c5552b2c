/*
 * Runs end-to-end RMI-IIOP tests between a server ORB and a client ORB in one JVM. Ties registered
 * for GreeterImpl are reached through local and remote _Greeter_Stub instances, including a stub
 * written and read back inside a serializable value. Util is checked for mapping CORBA system
 * exceptions to RMI exceptions, round-tripping anys and copying values. The code base servant,
 * found through a live connection, must answer with the codebase property and the base class.
 * Several tests register a tie and unexport the impl at the end. Both ORBs live for the whole
 * class and are destroyed after it.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.rmi.TestORBs;
import com.ibm.rmi.iiop.CDRInputStream;

import java.io.Serializable;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.util.Arrays;

import javax.rmi.CORBA.Util;

import org.junit.AfterClass;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

public class RMIIIOPTest {

    static {
        // The static block comes before the ORB fields, so the property is set before either ORB
        // is created; the code base test expects this value back.
        System.setProperty("java.rmi.server.codebase", "http://codebase.test/classes/");
    }

    static final com.ibm.CORBA.iiop.ORB server = TestORBs.init();
    static final com.ibm.CORBA.iiop.ORB client = TestORBs.init();

    @AfterClass
    public static void destroy() {
        client.destroy();
        server.destroy();
    }

    /**
     * GreeterImpl only inherits from Base, so Base is the one base class the code base servant
     * reports for it.
     */
    static class Base implements Greeter {
        public String greet(String name) {
            return "hi " + name;
        }
    }

    static class GreeterImpl extends Base {
    }

    /**
     * A serializable value holding a remote reference, used to check that the stub is marshalled
     * as a reference inside a value.
     */
    public static class Holder implements Serializable {
        Greeter greeter;
    }

    @Test
    public void stubsOfTiesReachTheirTargets() throws Exception {
        GreeterImpl impl = new GreeterImpl();
        _GreeterImpl_Tie tie = new _GreeterImpl_Tie();
        // Registering the tie for impl is what lets stubs of the tie, local or remote, reach impl.
        Util.registerTarget(tie, impl);

        // Copying an exported impl within the server ORB yields a stub rather than the object; its
        // _is_local answer must agree with Util.isLocal.
        Greeter local = (Greeter) ProxyUtil.copyObject(impl, server, null, Greeter.class);
        assertTrue(local instanceof _Greeter_Stub);
        assertEquals("hi a", local.greet("a"));
        assertEquals(((_Greeter_Stub) local)._is_local(), Util.isLocal((_Greeter_Stub) local));

        // The client reads the tie's stringified reference and narrows it with loadStub; the stub
        // must not be local, and its IOR must be equivalent to the tie's.
        Greeter remote = (Greeter) Utility.loadStub(client.string_to_object(server.object_to_string(tie)),
                                                    Greeter.class, null, null, false);
        assertEquals("hi b", remote.greet("b"));
        assertFalse(Util.isLocal((_Greeter_Stub) remote));
        assertTrue(client.objectToIOR((_Greeter_Stub) remote).isEquivalent(server.objectToIOR(tie)));

        Holder holder = new Holder();
        holder.greeter = remote;
        org.omg.CORBA_2_3.portable.OutputStream out =
            (org.omg.CORBA_2_3.portable.OutputStream) client.create_output_stream();
        // Writing the Holder as a value and reading it back must produce a new stub object that
        // still reaches the server.
        out.write_value(holder);
        Holder back = (Holder) ((org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream()).read_value();
        assertNotSame(remote, back.greeter);
        assertEquals("hi c", back.greeter.greet("c"));

        // Once impl is unexported, a call through the remote stub must surface as
        // NoSuchObjectException.
        Util.unexportObject(impl);
        try {
            remote.greet("d");
            fail();
        } catch (NoSuchObjectException expected) {
        }
    }

    @Test
    public void utilMapsExceptionsWritesAnysAndCopies() throws Exception {
        // COMM_FAILURE must map to MarshalException, OBJECT_NOT_EXIST to NoSuchObjectException,
        // and NO_PERMISSION to AccessException whose message begins with the minor code 5 and the
        // completion status "Yes".
        assertTrue(Util.mapSystemException(new COMM_FAILURE()) instanceof MarshalException);
        assertTrue(Util.mapSystemException(new OBJECT_NOT_EXIST()) instanceof NoSuchObjectException);
        RemoteException denied = Util.mapSystemException(new NO_PERMISSION(5, CompletionStatus.COMPLETED_YES));
        assertTrue(denied instanceof AccessException);
        assertTrue(denied.getMessage().startsWith("CORBA NO_PERMISSION 5 Yes"));
        try {
            // An UnknownException that wraps a runtime exception causes that exception to be
            // thrown instead of being mapped.
            Util.mapSystemException(new UnknownException(new IllegalStateException("x")));
            fail();
        } catch (IllegalStateException expected) {
        }
        // An Error is wrapped as ServerError.
        assertTrue(Util.wrapException(new AssertionError()) instanceof ServerError);

        OutputStream out = server.create_output_stream();
        // An int array and then null are written as anys, and they must read back in the same
        // order as an equal array and null.
        Util.writeAny(out, new int[] { 1, 2 });
        Util.writeAny(out, null);
        InputStream in = out.create_input_stream();
        assertTrue(Arrays.equals(new int[] { 1, 2 }, (int[]) Util.readAny(in)));
        assertEquals(null, Util.readAny(in));

        int[] values = { 3 };
        int[] copy = (int[]) Util.copyObject(values, server);
        assertNotSame(values, copy);
        // The same array passed twice in one copyObjects call must give a single shared copy.
        Object[] copies = Util.copyObjects(new Object[] { values, values }, server);
        assertSame(copies[0], copies[1]);
    }

    @Test
    public void theCodeBaseServantAnswersFromTheClasses() throws Exception {
        _GreeterImpl_Tie tie = new _GreeterImpl_Tie();
        GreeterImpl impl = new GreeterImpl();
        Util.registerTarget(tie, impl);
        server.connect(tie);
        // A real greet call is made so that the reply's connection carries the server's code base
        // reference as bytes.
        ObjectImpl ref = (ObjectImpl) client.string_to_object(server.object_to_string(tie));
        org.omg.CORBA_2_3.portable.OutputStream call = (org.omg.CORBA_2_3.portable.OutputStream) ref._request("greet", true);
        call.write_value("e", String.class);
        InputStream reply = ref._invoke(call);
        byte[] codeBaseRef = ((IIOPInputStream) reply).getConnection().getCodeBaseRefByteArray();
        // The bytes form a CDR encapsulation, so the byte-order flag is consumed before the IOR is
        // read from the rest.
        CDRInputStream encapsulation = new CDRInputStream(client, codeBaseRef, codeBaseRef.length);
        encapsulation.consumeEndian();
        ObjectImpl codeBase = (ObjectImpl) client.IORToObject(new com.ibm.rmi.IOR(encapsulation));

        // Both queries are keyed by GreeterImpl's repository id: implementation must return the
        // codebase property, and bases must return a count of 1 followed by Base's id.
        String id = RepositoryId.createForAnyType(GreeterImpl.class);
        OutputStream ask = codeBase._request("implementation", true);
        ask.write_string(id);
        assertEquals("http://codebase.test/classes/", codeBase._invoke(ask).read_string());
        ask = codeBase._request("bases", true);
        ask.write_string(id);
        InputStream bases = codeBase._invoke(ask);
        assertEquals(1, bases.read_ulong());
        assertEquals(RepositoryId.createForAnyType(Base.class), bases.read_string());
        Util.unexportObject(impl);
    }

    @Test
    public void disconnectedStubsAndUnexportedObjectsCannotBeCopied() throws Exception {
        _Greeter_Stub stub = new _Greeter_Stub();
        // A stub whose delegate is disconnected cannot be copied (RemoteException), and an impl
        // never registered with a tie fails with MarshalException.
        stub._set_delegate(server.getDisconnectedDelegate());
        try {
            ProxyUtil.copyObject(stub, server, null, Greeter.class);
            fail();
        } catch (RemoteException expected) {
        }
        try {
            ProxyUtil.copyObject(new GreeterImpl(), server, null, Greeter.class);
            fail();
        } catch (MarshalException expected) {
        }
    }

    @Test
    public void referencesAreReadAsTheStubClassOrInterfaceGiven() throws Exception {
        _GreeterImpl_Tie tie = new _GreeterImpl_Tie();
        GreeterImpl impl = new GreeterImpl();
        Util.registerTarget(tie, impl);
        org.omg.CORBA.Object ref = client.string_to_object(server.object_to_string(tie));
        OutputStream out = client.create_output_stream();
        // The reference is written twice so that one read can ask for the stub class and the other
        // for the interface; both results must call through to the server.
        out.write_Object(ref);
        out.write_Object(ref);
        InputStream in = out.create_input_stream();
        assertEquals("hi f", ((_Greeter_Stub) in.read_Object(_Greeter_Stub.class)).greet("f"));
        assertEquals("hi g", ((Greeter) in.read_Object(Greeter.class)).greet("g"));
        Util.unexportObject(impl);
    }
}
