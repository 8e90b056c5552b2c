/*
 * Checks how the ORB turns servants into references and back. Stringified IORs, corbaloc URLs and
 * file URLs must all resolve to equivalent IORs. It also covers corbaname parsing, INS publishing,
 * disconnect, register and unregister, and BAD_PARAM for malformed strings. The shared ORB is
 * built with an ObjectResolver object placed straight into its Properties.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.rmi.ObjectKey;
import com.ibm.rmi.Profile;
import com.ibm.rmi.TestORBs;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public class ObjectReferencesTest {

    /**
     * An anonymous resolver with no overrides. It is stored as an object, which is why
     * withResolver uses put rather than the string-only setProperty.
     */
    static final ObjectResolver resolver = new ObjectResolver() { };

    static final com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(
        new String[0], withResolver(TestORBs.props("com.ibm.CORBA.LocalHost", "127.0.0.1")));

    static java.util.Properties withResolver(java.util.Properties p) {
        p.put("com.ibm.CORBA.ObjectResolver", resolver);
        return p;
    }

    @AfterClass
    public static void destroy() {
        orb.destroy();
    }

    /**
     * Answers every operation with BAD_OPERATION; the tests use only its type id and references.
     */
    public static class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { "IDL:test/Servant:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            throw new org.omg.CORBA.BAD_OPERATION(op);
        }
    }

    static File file(String content) throws Exception {
        File f = File.createTempFile("ref", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    /**
     * Percent-encodes every key byte as %xx, so any binary key fits in a corbaloc URL. The & 0xff
     * keeps a negative byte such as -1 as %ff rather than a sign-extended value.
     */
    static String escape(byte[] key) {
        StringBuilder sb = new StringBuilder();
        for (byte b : key) {
            sb.append(String.format("%%%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void connectedObjectsHaveReferencesThatStringsGiveBack() throws Exception {
        Servant servant = new Servant();
        orb.connect(servant);
        String s = orb.object_to_string(servant);
        assertTrue(s.startsWith("IOR:"));
        IOR ior = orb.objectToIOR(servant);
        Profile profile = (Profile) ior.getProfile();
        assertEquals("IDL:test/Servant:1.0", ior.getTypeId());
        assertEquals("127.0.0.1", profile.getHost());
        assertTrue(profile.getPort() > 0);   // the listener the connect started
        assertEquals(orb.getServerId(), profile.getObjectKeyObject().getServerId());

        String corbaloc = "corbaloc:iiop:1.2@127.0.0.1:" + profile.getPort() + "/"
                          + escape(profile.getObjectKey());
        // The three forms are the stringified IOR, a corbaloc built from the profile's host, port
        // and key, and a file URI whose content is the IOR.
        for (String string : new String[] { s, corbaloc, file(s).toURI().toString() }) {
            org.omg.CORBA.Object ref = orb.string_to_object(string);
            assertTrue(string, orb.objectToIOR(ref).isEquivalent(ior));
        }
        assertNull(orb.string_to_object(orb.object_to_string(null)));
        // A corbaname with two addresses, one an IPv6 literal in brackets, and an empty name after
        // "#", resolves to a reference whose key is "NameService".
        IOR naming = orb.objectToIOR(orb.string_to_object("corbaname::127.0.0.1:2809,iiop:1.1@[::1]#"));
        assertEquals("NameService", new String(((Profile) naming.getProfile()).getObjectKey()));
        orb.publishINSService("Published", servant);
        ObjectKey ins = new ObjectKey("Published".getBytes());
        // A published object is found under a key made of the name's bytes.
        assertTrue(orb.getSubcontractRegistry().getServerSubcontract(ins).locate(ins).isEquivalent(ior));

        // A client-side reference to the same servant, not the servant itself; disconnecting it
        // must raise OBJ_ADAPTER.
        org.omg.CORBA.Object foreign = orb.string_to_object(s);
        orb.disconnect(servant);
        // After disconnect, subcontract 0, the one connect used, no longer holds a servant for the
        // key.
        assertNull(orb.getSubcontractRegistry().getServerSubcontract(0)
                      .getServant(profile.getObjectKeyObject()));
        assertTrue(servant._non_existent());
        orb.disconnect(servant);     // nothing left to take out
        try {
            orb.disconnect(foreign);
            fail("a reference to an object that is not here");
        } catch (OBJ_ADAPTER expected) {
        }

        Servant registered = new Servant();
        // A registered object gets a key with subcontract id 1 and the given user key, unlike the
        // id 0 used by connect.
        orb.register(registered, "mine".getBytes(), null);
        ObjectKey key = (ObjectKey) orb.objectToIOR(registered).getProfile().getObjectKeyObject();
        assertEquals(1, key.getSubcontractId());
        assertEquals("mine", key.getUserKey().toString());
        orb.unregister(registered);
        assertTrue(registered._non_existent());
        assertTrue(!orb.objectToIOR(servant).isEquivalent(ior));   // connected anew
    }

    @Test
    public void malformedStringsRaiseBadParam() throws Exception {
        // Three levels of files: one holds the null IOR, "once" holds the URI of that file, and
        // "twice" holds the URI of "once". One step of indirection resolves to null, while "twice"
        // must be rejected.
        File ior = file(orb.object_to_string(null));
        File once = file(ior.toURI().toString());
        File twice = file(once.toURI().toString());
        assertNull(orb.string_to_object(once.toURI().toString()));
        // Each string must raise BAD_PARAM: bad IOR hex or length, a non-numeric port, an unknown
        // protocol, a missing key, a bad address list, a bad percent escape and an unknown scheme.
        for (String bad : new String[] { "IOR:0", "IOR:zz", "IOR:0000000000000001",
                                          "corbaloc:iiop:host:port/key", "corbaloc:ftp:host/key",
                                          "corbaloc:iiop:host", "corbaloc:rir:,iiop:h/k",
                                          "corbaloc:iiop:h/%zz", "no such scheme",
                                          twice.toURI().toString() }) {
            try {
                orb.string_to_object(bad);
                fail(bad);
            } catch (BAD_PARAM expected) {
            }
        }
    }
}
