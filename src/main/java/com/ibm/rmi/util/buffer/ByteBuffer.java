package com.ibm.rmi.util.buffer;

import com.ibm.rmi.util.WriteTimerTask;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * A buffer that data is written to at its end, and that can be overwritten
 * through the Positions it hands out, until its data is flushed.
 */
public abstract class ByteBuffer {

    protected static final byte[] ZERO_BYTE_ARRAY = new byte[0];

    /** The positions that are still valid. */
    private final List<Position> positions = new ArrayList<Position>();

    /**
     * An offset into a buffer, valid until the data at the offset is
     * flushed or the buffer is reset.
     */
    public static class Position {

        private final ByteBuffer buffer;

        private final int offset;

        private boolean valid = true;

        protected Position(ByteBuffer buffer, int offset) {
            this.buffer = buffer;
            this.offset = offset;
        }

        /**
         * Creates a position and registers it with the buffer.
         */
        static Position create(ByteBuffer buffer, int offset) {
            Position p = new Position(buffer, offset);
            // Registering lets the buffer invalidate this position when its data is flushed or
            // reset.
            buffer.addPosition(p);
            return p;
        }

        public int getOffset() {
            checkValidity();
            return offset;
        }

        /**
         * @return true if the position is valid and belongs to the buffer
         */
        public boolean isValid(ByteBuffer buffer) {
            // A position from another buffer is never valid for this one, even at the same offset.
            return valid && this.buffer == buffer;
        }

        /**
         * @throws IllegalStateException if the position is no longer valid
         */
        protected void checkValidity() {
            if (!valid) {
                throw new IllegalStateException("Position " + offset + " is no longer valid");
            }
        }

        void invalidate() {
            valid = false;
        }
    }

    /** Writes the data to the stream and discards it. */
    public abstract void flushTo(OutputStream out) throws IOException;

    /**
     * Like flushTo(OutputStream), while the task watches the write for the
     * timeout; a write that times out fails with a
     * SocketWriteTimeOutException.
     */
    public abstract void flushTo(OutputStream out, Timer timer, long timeout,
                                 WriteTimerTask task) throws IOException;

    protected void addPosition(Position p) {
        positions.add(p);
    }

    /**
     * Invalidates the positions before the offset.
     */
    protected void invalidatePositions(int offset) {
        for (Iterator<Position> it = positions.iterator(); it.hasNext();) {
            Position p = it.next();
            // Positions at or past the offset stay valid: after invalidatePositions(8), offset 8
            // and above remain.
            if (p.offset < offset) {
                p.invalidate();
                it.remove();
            }
        }
    }

    protected void invalidateAllPositions() {
        for (Position p : positions) {
            p.invalidate();
        }
        // The list is cleared so positions handed out earlier are no longer held and cannot be
        // revalidated.
        positions.clear();
    }

    /**
     * @throws IndexOutOfBoundsException if the index is not below the limit
     */
    protected void checkParams(int index, int limit) {
        // The limit itself is out of range: with limit 4, only offsets 0 to 3 pass.
        if (index < 0 || index >= limit) {
            throw new IndexOutOfBoundsException("Offset " + index + " is not below " + limit);
        }
    }

    /**
     * @throws IndexOutOfBoundsException if off and len do not lie within b
     */
    protected void checkParams(byte[] b, int off, int len) {
        // The check uses b.length - len rather than off + len so that a large sum cannot overflow;
        // off 2 with len 3 fits an array of 5.
        if (off < 0 || len < 0 || off > b.length - len) {
            throw new IndexOutOfBoundsException("Offset " + off + " and length " + len
                                                + " do not fit an array of " + b.length);
        }
    }

    /**
     * @throws IndexOutOfBoundsException if the offset is not within the data
     *         written
     */
    protected void checkUpdateByteParams(int offset, int writeOffset) {
        checkParams(offset, writeOffset);
    }

    /**
     * @throws IndexOutOfBoundsException if the update would not lie within
     *         the data written
     */
    protected void checkUpdateParams(byte[] b, int off, int len, int offset, int writeOffset) {
        checkParams(b, off, len);
        // The last byte updated must lie before writeOffset: with 10 bytes written, a 4-byte
        // update fits at offsets 0 to 6.
        if (offset < 0 || offset > writeOffset - len) {
            throw new IndexOutOfBoundsException("Update of " + len + " bytes at " + offset
                                                + " goes past " + writeOffset);
        }
    }

    /**
     * Writes the bytes in hex, then pads the line for the bytes it lacks.
     */
    protected void writeHexString(PrintWriter pw, byte[] data, int start, int len, int padding) {
        for (int i = start; i < start + len; i++) {
            // High nibble first. The mask drops the sign bits a negative byte carries after the
            // shift, so 0xA5 prints a5.
            pw.print(Character.forDigit((data[i] >> 4) & 0xf, 16));
            pw.print(Character.forDigit(data[i] & 0xf, 16));
            pw.print(' ');
        }
        for (int i = 0; i < padding; i++) {
            // Three spaces per missing byte match the two digits and one space of each byte
            // printed, which keeps the columns aligned.
            pw.print("   ");
        }
        pw.print(' ');
    }
}
