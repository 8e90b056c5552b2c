/*
 * Exercises SimpleByteBuffer of capacity 8: rejecting writes that do not fit, overwriting at a
 * saved position, appending, and invalidating positions on flush.
 */
package com.ibm.rmi.util.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SimpleByteBufferTest {

    @Test
    public void writesOverwritesAndFlushes() throws Exception {
        SimpleByteBuffer buf = new SimpleByteBuffer(8);
        buf.write((byte) 1);
        // Position saved at offset 1, after the first byte.
        ByteBuffer.Position pos = buf.getWritePosition();
        buf.write(new byte[] { 2, 3, 4, 5 }, 0, 4);
        // Five bytes written, so 8 - 5 = 3 remain.
        assertEquals(3, buf.getAvailableSpace());

        try {
            buf.write(new byte[] { 9, 9, 9, 9 }, 0, 4);
            fail("no room for four bytes");
        } catch (IndexOutOfBoundsException expected) {
            // The rejected write adds nothing; size stays 5.
            assertEquals(5, buf.getSize());
        }
        try {
            // Writing at the current write position counts as past the data, so positioned writes
            // may only replace bytes already written.
            buf.write(new byte[] { 9, 9 }, 0, 1, buf.getWritePosition());
            fail("an update past the data written");
        } catch (IndexOutOfBoundsException expected) {
        }

        buf.write(new byte[] { 7, 8 }, 0, 2, pos);
        // A null position appends at the end, giving the trailing 6.
        buf.write((byte) 6, null);
        // Bytes 7 and 8 replaced 2 and 3 at offset 1.
        assertArrayEquals(new byte[] { 7, 8, 4, 5, 6 }, buf.toByteArrayFrom(pos));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        buf.flushTo(out);
        assertArrayEquals(new byte[] { 1, 7, 8, 4, 5, 6 }, out.toByteArray());
        assertEquals(0, buf.getSize());
        // After the flush the old position reads as empty, yet writing at it throws
        // IllegalStateException.
        assertEquals(0, buf.toByteArrayFrom(pos).length);
        try {
            buf.write((byte) 0, pos);
            fail("the position went with the flushed data");
        } catch (IllegalStateException expected) {
        }
    }
}
