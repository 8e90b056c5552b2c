package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.util.WriteTimerTask;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Timer;

/**
 * This is a simple ByteBuffer using a fixed-size internal buffer that is
 * specified at construction time. Writes past its capacity fail with an
 * index exception.
 */
public final class SimpleByteBuffer extends ByteBuffer {

    /** Underlying pre-allocated buffer */
    private final byte[] data;

    /** Offset for insertion of the next byte */
    private int writeIndex = 0;

    /**
     * Creates a new ByteBuffer of designated size.
     */
    public SimpleByteBuffer(int initialSize) {
        // Capacity is fixed here; writes fail once writeIndex reaches data.length.
        data = new byte[initialSize];
    }

    /** Returns amount of space available. */
    public int getAvailableSpace() {
        return data.length - writeIndex;
    }

    /** Returns number of active bytes. */
    public int getSize() {
        return writeIndex;
    }

    /**
     * Returns a Position reference for the currently active offset.
     */
    public Position getWritePosition() {
        // Position offsets are direct indexes into data, since there is only one array.
        return Position.create(this, writeIndex);
    }

    public int getWriteOffset() {
        return writeIndex;
    }

    /** Restarts inserts at buffer offset 0. */
    public void reset() {
        invalidateAllPositions();
        writeIndex = 0;
    }

    /**
     * Adds a byte. May result in bounds exception if there is no room.
     */
    public void write(byte b) {
        checkParams(writeIndex, data.length);
        data[writeIndex++] = b;
    }

    /**
     * Adds the designated data. Throws index exception if there is not
     * sufficient space available.
     */
    public void write(byte[] b, int off, int len) {
        checkParams(b, off, len);
        int availableSpace = getAvailableSpace();
        // The whole length is checked up front, so an oversized write copies nothing and leaves
        // writeIndex unchanged.
        if (availableSpace < len) {
            String msg = "Data to be copied (length " + len + ") exceeds " +
                         "space available (" + availableSpace + ")";
            throw new IndexOutOfBoundsException(msg);
        }
        System.arraycopy(b, off, data, writeIndex, len);
        writeIndex += len;
    }

    /**
     * Overwrites a byte with the designated position provided.
     */
    public void write(byte b, ByteBuffer.Position pos) {
        if (pos == null) {
            write(b);
        } else {
            int offset = pos.getOffset();
            checkUpdateByteParams(offset, writeIndex);
            // The target must lie within bytes already written; the offset indexes data directly.
            data[offset] = b;
        }
    }

    /**
     * Overwrites a byte array with the designated data.
     */
    public void write(byte[] b, int off, int len, ByteBuffer.Position pos) {
        if (pos == null) {
            write(b, off, len);
        } else {
            int offset = pos.getOffset();
            checkUpdateParams(b, off, len, offset, writeIndex);
            if (len > 0) {
                System.arraycopy(b, off, data, offset, len);
            }
        }
    }

    /**
     * Flushes all active data to the designated stream and then does a reset
     * even if an error occurs.
     */
    public void flushTo(OutputStream os) throws IOException {
        /* If no stream, there is nothing to do. */
        if (os == null) {
            return;
        }
        int off = 0;
        synchronized(os) {
            try {
                /* Retry loop to ensure send of all data */
                while (true) {
                    try {
                        // After an interrupted write, only the part beyond bytesTransferred is
                        // resent. For example, with 100 bytes and 40 transferred, the retry writes
                        // 60 bytes from offset 40.
                        os.write(data, off, writeIndex-off);
                        break;
                    }
                    catch(InterruptedIOException iioe) {
                        off += iioe.bytesTransferred;
                    }
                }
            }
            finally {
                // Runs even when the write fails, so active data and all positions are discarded
                // on every way out.
                reset();
            }
        }
    }

    /**
     * Flushes to the designated stream while an optional timer task watches
     * for a write timeout; a timed-out write is reported as a
     * SocketWriteTimeOutException.
     */
    public void flushTo(OutputStream out, Timer timer, long timeoutDelay,
            WriteTimerTask timerTask) throws IOException {
        
            // The inner flushTo re-enters this same monitor. java.util.Timer rejects a task that
            // was already scheduled or cancelled, so each call needs a fresh task, and timer must
            // be non-null whenever timerTask is.
            synchronized (out) {
                try {
                    if (timerTask != null) {
                        timer.schedule(timerTask, timeoutDelay);
                    }
                    
                    flushTo(out);
                } 
                catch (IOException e) {
                    if (timerTask != null) {
                        // A set status means the timer fired during the write, so the failure
                        // becomes a timeout carrying the original as its cause; otherwise the
                        // status is cleared and the original is rethrown.
                        if (timerTask.getStatus()) { 
                            Connection connection = timerTask.getConnection();
                            IIOPOutputStream
                                    .SocketWriteTimeOutException newE = new IIOPOutputStream.SocketWriteTimeOutException(
                                    "Socket write timed out for connection to "
                                            + connection.getRemoteHost()
                                            + " at port "
                                            + connection.getRemotePort());
        
                            newE.initCause(e);
                            throw newE;
                        } 
                        else {
                            timerTask.resetStatus();
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                } 
                finally {
                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                }
            
        }
    }
    
    /**
     * Flushes all active data, preceded by its length, to the designated
     * stream and then does a reset.
     */
    public void flushTo(org.omg.CORBA.portable.OutputStream stream) {
        /* If no stream, there is nothing to do. */
        if (stream == null) {
            return;
        }
        synchronized(stream) {
            // The byte count goes out as a CORBA long ahead of the data.
            stream.write_long(writeIndex);
            stream.write_octet_array(data, 0, writeIndex);
        }
        // Runs after the stream lock is released and is skipped only when the stream is null.
        reset();
    }

    /**
     * Copies data to a byte array. Does not clear the internal buffer.
     */
    public byte[] toByteArray() {
        byte[] b;
        if (0 == writeIndex) {
            b = ZERO_BYTE_ARRAY;
        } else {
            b = new byte[writeIndex];
            System.arraycopy(data, 0, b, 0, b.length);
        }
        return b;
    }

    /**
     * Copies data after an offset indicated by the position. Does not clear
     * the internal buffer.
     */
    public byte[] toByteArrayFrom(ByteBuffer.Position pos) {
        byte[] b;
        if (pos == null || !pos.isValid(this)) {
            b = ZERO_BYTE_ARRAY;
        } else {
            int offset = pos.getOffset();
            if (offset == writeIndex) {
                b = ZERO_BYTE_ARRAY;
            } else {
                // For example, a position at offset 100 with writeIndex 160 yields 60 bytes.
                b = new byte[writeIndex - offset];
                System.arraycopy(data, offset, b, 0, b.length);
            }
        }
        return b;
    }

    /** Returns stringified version of data for debugging */
    public String toString() {
        StringWriter sw = new StringWriter(writeIndex * 2);
        PrintWriter pw = new PrintWriter(sw);
        int bytesPerLine = 16;
        int start;
        int i = 0;
        int len;
        int lenToPrint = 0;
        while (i < writeIndex) {
            start = i;
            if (start + bytesPerLine > writeIndex) {
                // For example, writeIndex 20 prints a 16-byte line, then a 4-byte line with
                // lenToPrint 12 to pad its hex column.
                len = Math.min(writeIndex - start, data.length - start);
                if (len == writeIndex - start) {
                    lenToPrint = bytesPerLine - len;
                }
            } else {
                len = bytesPerLine;
            }
            writeHexString(pw, data, start, len, lenToPrint);
            pw.println(new String(data, start, len));
            i += len;
        }
        return sw.toString();
    }
}
