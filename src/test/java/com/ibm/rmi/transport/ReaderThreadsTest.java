/*
 * Checks that a client ORB's connection reader thread is a daemon, and that it ends when its
 * connection is removed from the reader pool and when the ORB shuts down. It also checks that
 * overlapping first calls to one server share a single connection. Reader threads are found by
 * scanning every thread in the JVM for a live ReaderThread whose name carries the ORB's instance
 * number. SlowTransport delays socket creation so that three callers, released together by a
 * barrier, are all connecting at the same moment.
 */
package com.ibm.rmi.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.rmi.Echo;
import com.ibm.rmi.TestORBs;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ReaderThreadsTest {

    /**
     * Matches the ":O=<instance number>:" marker in the thread name, so threads of other ORBs in
     * the same JVM are skipped and each count is per ORB; dead threads are also left out.
     */
    static List<ReaderThread> readers(com.ibm.CORBA.iiop.ORB orb) {
        List<ReaderThread> found = new ArrayList<ReaderThread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ReaderThread && t.isAlive()
                && t.getName().contains(":O=" + orb.thisInstanceNumber + ":")) {
                found.add((ReaderThread) t);
            }
        }
        return found;
    }

    @Test
    public void aConnectionsReaderStopsWhenRemovedAndAtShutdown() throws Exception {
        // The server is told to use the loopback address as its local host.
        com.ibm.CORBA.iiop.ORB server = TestORBs.init("com.ibm.CORBA.LocalHost", "127.0.0.1");
        com.ibm.CORBA.iiop.ORB client = TestORBs.init();
        Echo echo = new Echo();
        server.connect(echo);
        Echo.Stub stub = Echo.stub(client, server.object_to_string(echo));
        // This first call opens the client's connection, which is why exactly one reader is
        // expected right after it.
        stub.call("echo", "x");
        List<ReaderThread> first = readers(client);
        assertEquals(1, first.size());
        ReaderThread reader = first.get(0);
        assertEquals(true, reader.isDaemon());

        // Removing the connection from the pool must end its reader; join waits up to 5 seconds,
        // so only a reader that never stops fails the test.
        client.getReaderPool().removeConnection(reader.connection, reader);
        reader.join(5000);
        assertFalse(reader.isAlive());

        // The call must still succeed, which needs a fresh connection with its own single reader;
        // that new reader is the one expected to end at shutdown.
        assertEquals("echo:y", stub.call("echo", "y"));
        List<ReaderThread> second = readers(client);
        assertEquals(1, second.size());
        client.shutdown(true);
        server.shutdown(true);
        second.get(0).join(5000);
        assertFalse(second.get(0).isAlive());
        // Readers on the server side of the connection must stop as well once the server shuts
        // down.
        for (ReaderThread r : readers(server)) {
            r.join(5000);
            assertFalse(r.isAlive());
        }
        // Destroy follows shutdown so that the readers are checked before the ORBs are torn down.
        client.destroy();
        server.destroy();
    }

    /** Connects slowly, so that first calls at the same moment overlap. */
    public static class SlowTransport extends TransportImpl {
        public Socket createSocket(String host, int port, int timeout) throws IOException {
            try {
                // The 200 ms pause widens the window in which concurrent first calls all find no
                // connection yet; an interrupt cuts the sleep short and restores the thread's
                // interrupt flag.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return super.createSocket(host, port, timeout);
        }
    }

    @Test
    public void concurrentFirstCallsShareOneConnection() throws Exception {
        com.ibm.CORBA.iiop.ORB server = TestORBs.init();
        // The plugin property, keyed by SlowTransport's class name, installs the slow transport on
        // the client only.
        com.ibm.CORBA.iiop.ORB client = TestORBs.init(
            "com.ibm.CORBA.ORBPluginClass." + SlowTransport.class.getName(), "true");
        Echo echo = new Echo();
        server.connect(echo);
        // The barrier holds each of the 3 callers until all have arrived; each caller gets its own
        // stub from the same IOR string, so only the connection can be shared.
        CyclicBarrier start = new CyclicBarrier(3);
        List<Callable<String>> calls = new ArrayList<Callable<String>>();
        for (int i = 0; i < 3; i++) {
            Echo.Stub stub = Echo.stub(client, server.object_to_string(echo));
            calls.add(() -> {
                start.await();
                return stub.call("echo", "x");
            });
        }
        ExecutorService callers = Executors.newFixedThreadPool(3);
        // invokeAll returns once all calls finish, and get rethrows the failure of any call.
        for (Future<String> call : callers.invokeAll(calls)) {
            assertEquals("echo:x", call.get());
        }
        callers.shutdown();
        // Had each caller opened its own connection there would be three readers; one shows that
        // the overlapping calls shared a connection.
        assertEquals(1, readers(client).size());
        client.destroy();
        server.destroy();
    }
}
