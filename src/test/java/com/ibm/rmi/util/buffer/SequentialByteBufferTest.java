/*
 * Checks that SequentialByteBuffer, built with 1000, keeps bytes in order across writes that
 * overrun that size, overwrites in place at a saved position, and empties on flush.
 */
package com.ibm.rmi.util.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class SequentialByteBufferTest {

    /**
     * Each byte is i*7+seed, so data(3, 1) is {1, 8, 15}; different seeds keep head, tail and
     * patch apart.
     */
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
        // Saved at offset 1020, just after head.
        ByteBuffer.Position pos = buf.getWritePosition();
        byte[] tail = data(5000, 2);
        // Writes tail in seven 700-byte chunks and a last one of 100.
        for (int off = 0; off < tail.length; off += 700) {
            buf.write(tail, off, Math.min(700, tail.length - off));
        }
        buf.write((byte) 99);

        byte[] patch = data(10, 3);
        buf.write(patch, 0, patch.length, pos);   // crosses the first piece's end
        buf.write((byte) 42, pos);

        // 1020 head bytes, 5000 tail bytes and the final 99 give 6021.
        byte[] expected = new byte[6021];
        System.arraycopy(head, 0, expected, 0, 1020);
        System.arraycopy(tail, 0, expected, 1020, 5000);
        System.arraycopy(patch, 0, expected, 1020, 10);
        // The single-byte write at pos lands at 1020 again, replacing patch[0], so a positioned
        // write leaves pos unmoved.
        expected[1020] = 42;
        expected[6020] = 99;
        assertEquals(6021, buf.getSize());
        assertArrayEquals(expected, buf.toByteArray());
        assertArrayEquals(Arrays.copyOfRange(expected, 1020, 6021), buf.toByteArrayFrom(pos));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        buf.flushTo(out);
        assertArrayEquals(expected, out.toByteArray());
        assertEquals(0, buf.getSize());
        // Flushing invalidates positions taken before it.
        assertTrue(!pos.isValid(buf));

        // After a flush, new data starts again at offset 0.
        buf.write(patch, 0, patch.length);
        assertArrayEquals(patch, buf.toByteArray());
    }
}
