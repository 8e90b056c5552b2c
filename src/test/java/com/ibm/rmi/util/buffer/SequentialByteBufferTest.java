package com.ibm.rmi.util.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.util.WriteTimerTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SequentialByteBufferTest {

    private static byte[] data(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 7 + seed);
        }
        return b;
    }

    @Test
    public void writesAcrossPiecesOverwritesAndFlushes() throws Exception {
        SequentialByteBuffer buf = new SequentialByteBuffer(1000);
        byte[] head = data(1020, 1);
        buf.write(head, 0, head.length);
        ByteBuffer.Position pos = buf.getWritePosition();
        byte[] tail = data(5000, 2);
        for (int off = 0; off < tail.length; off += 700) {
            buf.write(tail, off, Math.min(700, tail.length - off));
        }
        buf.write((byte) 99);

        byte[] patch = data(10, 3);
        buf.write(patch, 0, patch.length, pos);   // crosses the first piece's end
        buf.write((byte) 42, pos);

        byte[] expected = new byte[6021];
        System.arraycopy(head, 0, expected, 0, 1020);
        System.arraycopy(tail, 0, expected, 1020, 5000);
        System.arraycopy(patch, 0, expected, 1020, 10);
        expected[1020] = 42;
        expected[6020] = 99;
        assertEquals(6021, buf.getSize());
        assertArrayEquals(expected, buf.toByteArray());
        assertArrayEquals(Arrays.copyOfRange(expected, 1020, 6021), buf.toByteArrayFrom(pos));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        buf.flushTo(out);
        assertArrayEquals(expected, out.toByteArray());
        assertEquals(0, buf.getSize());
        assertTrue(!pos.isValid(buf));

        buf.write(patch, 0, patch.length);
        assertArrayEquals(patch, buf.toByteArray());
    }

    /** A stream whose writes block until it is closed. */
    static class StuckStream extends OutputStream {
        final CountDownLatch closed = new CountDownLatch(1);

        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            try {
                closed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new IOException("Socket closed");
        }

        public void close() {
            closed.countDown();
        }
    }

    static class StuckConnection extends Connection {
        final StuckStream stream = new StuckStream();

        public String getRemoteHost() { return "127.0.0.1"; }
        public int getRemotePort() { return 2809; }
        public void close() { stream.close(); }
        public void setPartnerVersion(short major, short minor, short extended) { }
        public void setCodeBaseRefByteArray(byte[] codeBaseRef) { }
        public void setAddressingDisposition(short disposition) { }
        public boolean isPostInitialRequestContexts() { return false; }
        public void setPostInitialRequestContexts() { }
        public short getPartnerMajor() { return 0; }
        public short getPartnerMinor() { return 0; }
        public short getPartnerExtended() { return 0; }
    }

    @Test
    public void aWriteThatTimesOutIsReportedAsSocketWriteTimeOut() throws Exception {
        SequentialByteBuffer buf = new SequentialByteBuffer(1024);
        buf.write(data(100, 0), 0, 100);
        StuckConnection conn = new StuckConnection();
        Timer timer = new Timer(true);
        try {
            buf.flushTo(conn.stream, timer, 50, new WriteTimerTask(conn));
            fail("the write should time out");
        } catch (IIOPOutputStream.SocketWriteTimeOutException e) {
            assertEquals("Socket write timed out for connection to 127.0.0.1 at port 2809",
                         e.getMessage());
            assertEquals("Socket closed", e.getCause().getMessage());
        }

        // a failure before the timeout passes through as it is
        buf.write(data(10, 0), 0, 10);
        try {
            buf.flushTo(conn.stream, timer, 60000, new WriteTimerTask(conn));
            fail("the closed stream fails");
        } catch (IOException e) {
            assertTrue(!(e instanceof IIOPOutputStream.SocketWriteTimeOutException));
        } finally {
            timer.cancel();
        }
    }
}
