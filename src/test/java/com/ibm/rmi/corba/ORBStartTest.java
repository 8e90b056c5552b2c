/*
 * Checks ORB start-up. It covers how settings from command-line arguments, ORB.init properties and
 * system properties rank, the fallback for an out-of-range value, a plugin loaded from a property
 * name, debug trace output, distinct server ids, and the states after shutdown and destroy. A
 * second test checks that shutdown releases every thread blocked in run. Trace logging and the
 * system properties a test sets are reset after each test, so they do not leak into others.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.TestORBs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ORBStartTest {

    /**
     * Keeps the ORB handed to init, so the test can confirm the plugin was started by the ORB that
     * loaded it.
     */
    public static class RecordingPlugin implements Plugin {
        com.ibm.CORBA.iiop.ORB orb;

        public void init(com.ibm.CORBA.iiop.ORB orb) {
            this.orb = orb;
        }
    }

    @After
    public void stopTrace() {
        Trc.logger().setLogging(false);
        Trc.msgLogger().setLogging(false);
        System.clearProperty("com.ibm.CORBA.LocateRequestTimeout");
        System.clearProperty("com.ibm.CORBA.FragmentTimeout");
    }

    @Test
    public void initReadsSettingsLoadsPluginsAndShutsDown() throws Exception {
        File trace = File.createTempFile("orbtrace", ".txt");
        trace.deleteOnExit();
        System.setProperty("com.ibm.CORBA.LocateRequestTimeout", "9");
        System.setProperty("com.ibm.CORBA.FragmentTimeout", "30");
        String[] args = { "-ORBRequestTimeout", "7", "-ORBInitialPort", "1050" };
        // The timeouts are given in seconds and read back in milliseconds, so 7 becomes 7000. The
        // plugin is named by a property key ending in its class name.
        ORB orb = (ORB) org.omg.CORBA.ORB.init(args, TestORBs.props(
            "com.ibm.CORBA.RequestTimeout", "3",
            "com.ibm.CORBA.FragmentTimeout", "40",
            "com.ibm.CORBA.requestRetriesCount", "99",
            "com.ibm.CORBA.ORBPluginClass." + RecordingPlugin.class.getName(), "true",
            "com.ibm.CORBA.Debug", "true",
            "com.ibm.CORBA.Debug.Output", trace.getPath()));

        assertEquals(ORB.INITIALIZED, orb.getState());
        assertEquals(7000, orb.getRequestTimeout());       // args over ORB.init properties
        assertEquals(40000, orb.getFragmentTimeout());     // ORB.init over system properties
        assertEquals(9000, orb.getLocateRequestTimeout()); // system properties
        assertEquals(1050, orb.getBootstrapPort());        // deprecated name, new property
        assertEquals(1, orb.getRequestRetriesCount());     // out of bounds: the default

        // The ORB may load other plugins too, so the recording one is found by type.
        RecordingPlugin plugin = (RecordingPlugin) Arrays.stream(orb.getPlugins())
            .filter(p -> p instanceof RecordingPlugin).findFirst().get();
        assertSame(orb, plugin.orb);

        String written = new String(Files.readAllBytes(trace.toPath()));
        // The trace holds the configured value 99 even though the ORB fell back to 1.
        assertTrue(written, written.contains("com.ibm.CORBA.requestRetriesCount=99"));

        com.ibm.rmi.iiop.ORB other = TestORBs.init();
        assertNotEquals(((com.ibm.rmi.iiop.ORB) orb).getServerId(), other.getServerId());

        // shutdown(true) must leave the ORB INACTIVE before destroy moves it to DESTROYED.
        orb.shutdown(true);
        assertEquals(ORB.INACTIVE, orb.getState());
        orb.destroy();
        assertEquals(ORB.DESTROYED, orb.getState());
        other.destroy();
    }

    @Test
    public void shutdownEndsEveryRun() throws Exception {
        ORB orb = TestORBs.init();
        Thread[] runs = { new Thread(orb::run), new Thread(orb::run) };
        for (Thread run : runs) {
            run.start();
            // Waiting until each thread is parked ensures shutdown finds both of them inside run.
            while (run.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        orb.shutdown(true);
        for (Thread run : runs) {
            // Each join waits at most five seconds, so a run that never returns fails the
            // assertion instead of hanging.
            run.join(5000);
            assertFalse(run.isAlive());
        }
        orb.destroy();
    }
}
