/*
 * Tests local copying of values by ProxyUtil and javax.rmi.CORBA.Util. Copies must keep the
 * aliasing of their originals: repeated arguments map to one copy and objects shared inside or
 * across values stay shared. Copies are defined in a requested class loader, and an unserializable
 * value fails as MarshalException. The invocation helpers copy arguments, results and thrown
 * exceptions. One test ORB serves every test and is destroyed after the class; one test also
 * builds a NoQueueORB so that both copy paths are checked.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.rmi.TestORBs;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.MarshalException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

public class LocalCopiesTest {

    static final org.omg.CORBA.ORB orb = TestORBs.init();

    @AfterClass
    public static void destroy() {
        orb.destroy();
    }

    /** An ORB that runs nothing on its work queue, so copies are made by the portable copier. */
    public static class NoQueueORB extends com.ibm.CORBA.iiop.ORB {
        public boolean useWorkQueue() {
            return false;
        }
    }

    /**
     * first and second can point at one object to test aliasing, and seen records what
     * Service.fill added, showing whether the caller's box or a copy was changed.
     */
    public static class Box implements Serializable {
        Object first;
        Object second;
        List<Object> seen = new ArrayList<Object>();
    }

    public static class Service {
        /**
         * Mutates and returns the box it receives, so the result's identity and contents show
         * whether the helper passed a copy.
         */
        public Box fill(Box box, String text) {
            box.seen.add(text);
            box.first = text;
            return box;
        }

        /**
         * Returns the received box inside the exception, so a test can check whether the exception
         * was copied too.
         */
        public void fail(Box box) throws BoxException {
            throw new BoxException(box);
        }
    }

    public static class BoxException extends Exception {
        final Box box;
        BoxException(Box box) { this.box = box; }
    }

    /**
     * first and second are the same list, which is the aliasing the copy tests expect to survive.
     */
    static Box sharedBox() {
        Box box = new Box();
        box.first = new ArrayList<Object>();
        box.second = box.first;
        return box;
    }

    @Test
    public void copiesKeepSharedObjectsShared() throws Exception {
        org.omg.CORBA.ORB portable = org.omg.CORBA.ORB.init(new String[0], TestORBs.props(
            "org.omg.CORBA.ORBClass", NoQueueORB.class.getName()));
        // The same checks run against the default test ORB and against the NoQueueORB, so both
        // copy paths must keep sharing.
        for (org.omg.CORBA.ORB o : new org.omg.CORBA.ORB[] { orb, portable }) {
            Box box = sharedBox();
            // box sits at indexes 0 and 2, so the two positions must get one and the same copy,
            // while the string "s" must come back equal.
            Object[] copies = ProxyUtil.copyObjects(new Object[] { box, "s", box }, o, null, null, null);
            Box copy = (Box) copies[0];
            assertNotSame(box, copy);
            assertSame(copy, copies[2]);
            assertSame(copy.first, copy.second);
            assertEquals("s", copies[1]);
            Box single = (Box) ProxyUtil.copyObject(box, o, null, Box.class);
            assertSame(single.first, single.second);
        }
        portable.destroy();
    }

    @Test
    public void aValueComesBackFromTheClassLoaderItIsCopiedInto() throws Exception {
        // The loader is built over the location of the test classes with a null parent, so it
        // defines its own Box class with the same name but a different loader.
        URL classes = new File(Box.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toURI().toURL();
        try (URLClassLoader other = new URLClassLoader(new URL[] { classes }, null)) {
            Object copy = ProxyUtil.copyObject(sharedBox(), orb, other, null);
            assertSame(other, copy.getClass().getClassLoader());
            assertEquals(Box.class.getName(), copy.getClass().getName());
        }
    }

    @Test
    public void invocationsGetCopiesOfArgumentsResultsAndExceptions() throws Throwable {
        Service service = new Service();
        Box box = new Box();
        // Arguments are copied before fill runs, so the caller's box.seen stays empty while the
        // returned copy holds "t".
        Box result = (Box) ProxyUtil.invokeWithClassLoaders(orb,
            Service.class.getMethod("fill", Box.class, String.class),
            new Object[] { box, "t" }, service, this);
        assertEquals(0, box.seen.size());
        assertEquals("t", result.seen.get(0));
        try {
            ProxyUtil.invokeWithClassLoaders(orb, Service.class.getMethod("fail", Box.class),
                                             new Object[] { box }, service, this);
            fail();
        } catch (BoxException e) {
            // The box carried out by the thrown exception must be a copy, not the argument.
            assertNotSame(box, e.box);
        }
        // invokeWithPrivilege hands the arguments over as they are, so fill returns the very box
        // that was passed in.
        assertSame(box, ProxyUtil.invokeWithPrivilege(orb,
            Service.class.getMethod("fill", Box.class, String.class), new Object[] { box, "u" },
            service));
    }

    @Test
    public void aValueThatCannotBeSerializedGivesMarshalException() {
        Box box = new Box();
        // A plain Object is not Serializable, so copying the box must fail; any RemoteException
        // other than MarshalException fails the test with its text.
        box.first = new Object();
        try {
            ProxyUtil.copyObject(box, orb, null, null);
            fail();
        } catch (MarshalException expected) {
        } catch (java.rmi.RemoteException other) {
            fail(other.toString());
        }
    }

    @Test
    public void copiesOfValuesShareWhatTheValuesShare() throws Exception {
        Box a = new Box();
        Box b = new Box();
        // Both boxes share one list, so copying them in one call must give copies that share one
        // new list.
        a.first = b.first = new ArrayList<Object>();
        Object[] copies = javax.rmi.CORBA.Util.copyObjects(new Object[] { a, b }, orb);
        assertNotSame(a.first, ((Box) copies[0]).first);
        assertSame(((Box) copies[0]).first, ((Box) copies[1]).first);
    }
}
