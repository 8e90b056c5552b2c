package com.ibm.rmi.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.rmi.Echo;
import com.ibm.rmi.TestORBs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReaderThreadsTest {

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
        com.ibm.CORBA.iiop.ORB server = TestORBs.init("com.ibm.CORBA.LocalHost", "127.0.0.1");
        com.ibm.CORBA.iiop.ORB client = TestORBs.init();
        Echo echo = new Echo();
        server.connect(echo);
        Echo.Stub stub = Echo.stub(client, server.object_to_string(echo));
        stub.call("echo", "x");
        List<ReaderThread> first = readers(client);
        assertEquals(1, first.size());
        ReaderThread reader = first.get(0);
        assertEquals(true, reader.isDaemon());

        client.getReaderPool().removeConnection(reader.connection, reader);
        reader.join(5000);
        assertFalse(reader.isAlive());

        assertEquals("echo:y", stub.call("echo", "y"));
        List<ReaderThread> second = readers(client);
        assertEquals(1, second.size());
        client.shutdown(true);
        server.shutdown(true);
        second.get(0).join(5000);
        assertFalse(second.get(0).isAlive());
        for (ReaderThread r : readers(server)) {
            r.join(5000);
            assertFalse(r.isAlive());
        }
        client.destroy();
        server.destroy();
    }
}
