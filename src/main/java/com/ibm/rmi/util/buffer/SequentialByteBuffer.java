package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.util.WriteTimerTask;
import com.ibm.rmi.util.list.LinkedList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Timer;

/**
 * This is a ByteBuffer that grows as data is written to it, applying a
 * "doubling" strategy for allocating space. Piece size starts at 1K and doubles
 * until it reaches 1M. Thereafter it allocates an additional piece whenever it
 * runs out of space. This can result in "piecemeal" management of the data, and
 * it must manage that in order to support the API that creates Position objects
 * referencing specific data.
 */
public final class SequentialByteBuffer extends ByteBuffer {

    /** Logging name of class */
    private static final String CLASS = "SequentialByteBuffer";

    /** Minimum size for an allocated piece: 1K */
    private static final int MIN_PIECE_SIZE = 1024;

    /** Maximum size for an allocated piece: 1M */
    private static final int MAX_PIECE_SIZE = 1048576;

    /** Static inner class for data allocation "blocks" */
    private static final class Piece extends LinkedList.Item {

        /** contents */
        final byte[] data;

        /**
         * Creates a new piece containing the data array provided.
         */
        Piece(byte[] data) {
            this.data = data;
        }
    }

    /** Static inner class for Position objects */
    private static final class Position extends ByteBuffer.Position {

        /**
         * Registers the new position with the buffer through addPosition, which is how
         * invalidatePositions and invalidateAllPositions reach it.
         */
        static Position create(ByteBuffer buffer, int offset, Piece piece,
                               int pieceOffset) {

            Position p = new Position(buffer, offset, piece, pieceOffset);
            buffer.addPosition(p);
            return p;
        }

        /** own location: piece that offset begins at */
        private Piece piece;

        /** own location: offset of offset within piece */
        private final int pieceOffset;

        /**
         * Creates a new position in the buffer at the designated offset; the
         * location within the pieces is also recorded so this can be used as a
         * "start of copy" point in updates.
         * <p>
         * If this position is ever invalidated, the pieces to which it refers
         * can be nullified.
         */
        Position(ByteBuffer buffer, int offset, Piece piece, int pieceOffset) {
            super(buffer, offset);
            this.piece = piece;
            this.pieceOffset = pieceOffset;
        }

        Piece getPiece() {
            checkValidity();
            return piece;
        }

        int getPieceOffset() {
            checkValidity();
            return pieceOffset;
        }

        /**
         * Dropping the piece reference lets a discarded piece's array be reclaimed even while a
         * stale Position object is still held.
         */
        void invalidate() {
            super.invalidate();
            piece = null;
        }
    }

    /** The underlying list of pieces allocated by this buffer. */
    private final LinkedList pieces = new LinkedList();

    /** Current piece size: 1K to 1M by doubling */
    private int pieceSize;

    /** Initial piece "size"; used when buffer is reset. */
    private int initialPieceSize;

    /** Location in first piece of start of (active) head */
    private int headPieceCursor = 0;

    /** Location in last piece of end of tail */
    private int tailPieceCursor = 0;

    /**
     * Location used in "random access reads" of entire tail, which can span a
     * snapshot (Position) or the head through to the tail
     */
    private int dataPieceCursor = 0;

    /** Offset of start of head */
    private int headOffset = 0;

    /** Current end of tail */
    private int tailOffset = 0;

    /** Amount of active data in head */
    private int availableData = 0;

    /** Available write space in tail */
    private int availableSpace = 0;

    /**
     * Creates a buffer whose piece size is derived from the requested initial
     * size (between 1K and 1M) and that will grow as needed.
     */
    public SequentialByteBuffer(int initialSize) {
        // The size is halved at the end because addPiece doubles before it allocates, so the first
        // piece comes out at the rounded size. For example, initialSize 3000 rounds to 4096 and is
        // stored as 2048, giving a 4096-byte first piece. Any value up to 1024, including zero or
        // negative, gives a 1024-byte first piece, and 1M or more stores 512K for a 1M first
        // piece.
        pieceSize = MIN_PIECE_SIZE;
        while (pieceSize < initialSize) {
            pieceSize *= 2;
            if (pieceSize >= MAX_PIECE_SIZE) {
                pieceSize = MAX_PIECE_SIZE;
                break;
            }
        }
        pieceSize /= 2;
        initialPieceSize = pieceSize;
    }

    /**
     * Discards active head data by incrementing head offset by the specified
     * length. Will discard head piece and replace if vacated (since will no
     * longer reference any active data).
     */
    private Piece incrementHeadCursor(int length, Piece p) {
        /* Adjust head cursor, update available data */
        availableData -= length;
        // While data remains, availableData equals tailOffset minus headOffset; both increment
        // methods keep that balance.
        headOffset += length;
        // Positions are checked against the advanced head before any pieces are released below.
        invalidatePositions(headOffset);
        headPieceCursor += length;
        // Skips every piece the head has fully passed. p becomes null only when the head lands
        // exactly at the end of the last piece.
        while (headPieceCursor >= p.data.length) {
            headPieceCursor -= p.data.length;
            p = (Piece) p.getNext();
            if (p == null) {
                break;
            }
        }
        /*
         * If no available data whatsoever, blow everything and start fresh.
         */
        if (availableData == 0) {
            // With no pieces left, availableSpace is 0, which is what makes the next write add a
            // fresh piece. pieceSize is not restored here, so after a flush the next piece keeps
            // doubling from the last size; only reset() restores it.
            invalidateAllPositions();
            pieces.clear();
            tailOffset = 0;
            headOffset = 0;
            dataPieceCursor = 0;
            tailPieceCursor = 0;
            headPieceCursor = 0;
            availableSpace = 0;
            p = null;
        }
        /* Continue running with this piece now head */
        else {
            // Releases the pieces wholly before the new head piece; p itself stays because it
            // still holds active bytes.
            pieces.clearBeforeItem(p);
        }
        return p;
    }

    /**
     * Extends active data in tail by increasing tail offset by the specified
     * length.
     */
    private void incrementTailCursor(int length) {
        availableData += length;
        tailOffset += length;
        availableSpace -= length;
        // tailPieceCursor may end equal to the piece length, leaving availableSpace 0; the next
        // write then adds a piece instead of indexing past the array.
        tailPieceCursor += length;
    }

    /**
     * Used in reading from data when offset+length must be scanned, such as for
     * copying to byte[]; if length==0, this is a scan to set position.
     */
    private Piece incrementDataCursor(int length, Piece p) {
        // A zero length only normalizes: a cursor at the end of a full piece moves to offset 0 of
        // the next piece, or yields null if there is none.
        dataPieceCursor += length;
        while (dataPieceCursor >= p.data.length) {
            dataPieceCursor -= p.data.length;
            p = (Piece) p.getNext();
            if (p == null) {
                break;
            }
        }
        return p;
    }

    /**
     * Sets the data cursor to the location recorded in the given Position;
     * returns the piece it was found in for processing, so that a sequence of
     * updates can start from that point.
     */
    private Piece setDataCursor(Position p) {
        dataPieceCursor = p.getPieceOffset();
        // The zero-length scan matters when the position was taken at the end of a full last
        // piece, which getWritePosition can record.
        return incrementDataCursor(0, p.getPiece());
    }

    /**
     * Sets the data cursor to start of head (start for full reads of the
     * buffer) and returns start piece.
     */
    private Piece setDataCursorToHead() {
        dataPieceCursor = headPieceCursor;
        return (Piece) pieces.getFirst();
    }

    /**
     * Adds a piece and returns it for processing. Assumes that there is no
     * space available in the current last piece (if there is a piece)! If the
     * requested length is too small for the current pieceSize, additional
     * doubling is done. Falls back to the minimum piece size if the
     * allocation runs out of memory.
     */
    private Piece addPiece(int length) {
        Piece p;
        // Below the 1M ceiling the size doubles at least once, then keeps doubling until it covers
        // length. For example, pieceSize 2048 with length 10000 gives 16384. At the ceiling a
        // longer request still gets a 1M piece, and write continues into further pieces.
        if (pieceSize < MAX_PIECE_SIZE) {
            do {
                pieceSize *= 2;
                if (pieceSize >= MAX_PIECE_SIZE) {
                    pieceSize = MAX_PIECE_SIZE;
                    break;
                }

            } while (pieceSize < length);
        }
        try {
            p = new Piece(new byte[pieceSize]);
        } catch (OutOfMemoryError e) {
            // After an OutOfMemoryError the piece is 1K, and later pieces double again from there.
            pieceSize = MIN_PIECE_SIZE;
            p = new Piece(new byte[pieceSize]);
        }

        pieces.addLast(p);
        // Any unused room in the previous last piece is abandoned, so a piece is only added when
        // availableSpace is 0.
        availableSpace = p.data.length;
        tailPieceCursor = 0;
        return p;
    }

    /**
     * Gets the last piece of the buffer if it exists, or adds one, ensuring it
     * has space for at least 1 byte.
     */
    private Piece getTailPiece() {
        Piece p = (Piece) pieces.getLast();
        if (p == null) {
            p = addPiece(1);
        }
        return p;
    }

    public int getAvailableSpace() {
        // The buffer grows on demand, so no capacity limit is reported.
        return Integer.MAX_VALUE;
    }

    /**
     * If a piece with space is available, get it. Then get the offset and
     * (piece, pieceOffset) pair.
     */
    public ByteBuffer.Position getWritePosition() {
        Piece p = getTailPiece();
        // The recorded pieceOffset may equal the piece length when the last piece is full;
        // setDataCursor normalizes it on use.
        return Position.create(this, tailOffset, p, tailPieceCursor);
    }

    public int getWriteOffset() {
        return tailOffset;
    }

    /** Returns number of active bytes. */
    public int getSize() {
        return availableData;
    }

    /**
     * Increment to end of active data to "eat everything". Will invalidate all
     * Positions that may exist.
     */
    public void reset() {
        // Consuming all active data goes through incrementHeadCursor's empty branch, which clears
        // the pieces and invalidates every position.
        if (availableData > 0) {
            Piece p = (Piece) pieces.getFirst();
            incrementHeadCursor(availableData, p);
        }
        // Restored after the clear so the next addPiece starts again from the constructor's size.
        pieceSize = initialPieceSize;
    }

    /**
     * Adds a byte. If there is no piece, or the last piece is full, adds a
     * piece.
     */
    public void write(byte b) {
        Piece p = getTailPiece();
        // getTailPiece may already have added a piece with free space; this check covers an
        // existing last piece that is full.
        if (availableSpace == 0) {
            p = addPiece(1);
        }
        p.data[tailPieceCursor] = b;
        incrementTailCursor(1);
    }

    /** Adds the designated data. May have to add extra pieces. */
    public void write(byte[] b, int off, int len) {
        checkParams(b, off, len);
        if (len > 0) {
            // p is null here only when no pieces exist, and then availableSpace is 0, so addPiece
            // replaces it before use.
            Piece p = (Piece) pieces.getLast();
            int l;
            do {
                if (availableSpace == 0) {
                    // Passing the remaining length lets one doubled piece absorb as much of the
                    // write as possible.
                    p = addPiece(len);
                }
                l = Math.min(len, availableSpace);
                System.arraycopy(b, off, p.data, tailPieceCursor, l);
                incrementTailCursor(l);
                off += l;
                len -= l;

            } while (len > 0);
        }
    }

    /**
     * Overwrites a byte with the designated position provided. It's a little
     * odd that we can potentially overwrite the head (that is, overwrite data
     * that would have been flushed), but this is only supported for Position!
     */
    public void write(byte b, ByteBuffer.Position pos) {
        if (pos == null) {
            write(b);
        } else {
            checkUpdateByteParams(pos.getOffset(), tailOffset);
            // The cast requires a Position created by this class, and the lookup starts from its
            // stored piece rather than scanning from the head.
            Piece p = setDataCursor((Position) pos);
            p.data[dataPieceCursor] = b;
        }
    }

    /**
     * Overwrites a byte array with the designated data. It's a little odd that
     * we can potentially overwrite the head (that is, overwrite data that would
     * have been flushed), but this is only supported for Position!
     */
    public void write(byte[] b, int off, int len, ByteBuffer.Position pos) {
        if (pos == null) {
            write(b, off, len);
        } else {
            checkUpdateParams(b, off, len, pos.getOffset(), tailOffset);
            if (len > 0) {
                Piece p = setDataCursor((Position) pos);
                int l;
                do {
                    // Each step is limited to what is left in the current piece. p may become null
                    // after the last chunk, but only once len has reached 0.
                    l = Math.min(len, p.data.length - dataPieceCursor);
                    System.arraycopy(b, off, p.data, dataPieceCursor, l);
                    p = incrementDataCursor(l, p);
                    off += l;
                    len -= l;
                } while (len > 0);
            }
        }
    }

    /**
     * Flushes the data in the head of the buffer to the CDRWriter. For effeciency,
     * each piece of data is copied directly to the stream without first
     * flattening its contents to a contiguous byte array.
     */
    private void flushDataTo(CDRWriter absCDROS){
        Piece p = (Piece) pieces.getFirst();
        boolean firstPacket = true;
        while (availableData > 0) {
            // Each chunk is bounded by the head piece's remaining bytes. availableData tells the
            // writer how much remains, including this chunk; firstPacket is true only on the first
            // call.
            int len = Math.min(availableData, p.data.length - headPieceCursor);
            absCDROS.writeOctetArrayPiece(p.data, headPieceCursor,
                                      len, firstPacket, availableData);
            firstPacket = false;
            // Advancing the head after each chunk releases pieces as they are written; the null
            // returned once everything is consumed coincides with availableData reaching 0.
            p = incrementHeadCursor(len, p);
        }
    }

    /**
     * Flushes the data in the head of the buffer to the designated output
     * stream. For effeciency, each piece of data is copied directly to the
     * stream without first flattening its contents to a contiguous byte array.
     */
    public void flushTo(OutputStream stream) throws IOException {
        if (stream != null && availableData > 0) {
            Piece p = (Piece) pieces.getFirst();
            // Holding the stream's lock for the whole loop keeps other threads synchronizing on
            // the same stream from writing between pieces.
            synchronized(stream) {
                /*
                 * Loop over pieces, flushing the data in each. Note that head
                 * of buffer is readjusted after each piece written so that if
                 * anything goes wrong an increment to the offsets will occur
                 * that prevents a retry.
                 */
                while (true) {
                    int len = Math.min(availableData, p.data.length -
                                                      headPieceCursor);
                    int off = 0;
                    /*
                     * Loop to ensure that everything is flushed in spite of
                     * interrupts.
                     */
                    while (true) {
                        try {
                            stream.write(p.data, headPieceCursor+off, len-off);
                            break;
                        }
                        catch(InterruptedIOException iioe) {
                            // Only the bytes past those already transferred are resent. Any other
                            // IOException leaves the head at the current piece, while earlier
                            // pieces are already discarded.
                            off += iioe.bytesTransferred;
                        }
                    }
                    p = incrementHeadCursor(len, p);
                    if (availableData <= 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Flushes to the designated stream while an optional timer task watches
     * for a write timeout; a timed-out write is reported as a
     * SocketWriteTimeOutException.
     */
    public void flushTo(OutputStream out, Timer timer, long timeoutDelay, WriteTimerTask timerTask)
        throws IOException {

        // The inner flushTo re-enters this same monitor. java.util.Timer rejects a task that was
        // already scheduled or cancelled, so each call needs a fresh task, and timer must be
        // non-null whenever timerTask is.
        synchronized (out) {
            try {
                if (timerTask != null) {
                    timer.schedule(timerTask, timeoutDelay);
                }

                flushTo(out);
            } catch (IOException e) {
                if (timerTask != null) {
                    // A set status means the timer fired during the write, so the failure is
                    // reported as a timeout carrying the original as its cause. Otherwise the
                    // status is cleared and the original exception passes through.
                    if (timerTask.getStatus()) {
                        Connection connection = timerTask.getConnection();
                        IIOPOutputStream.SocketWriteTimeOutException newE =
                            new IIOPOutputStream.SocketWriteTimeOutException(
                                "Socket write timed out for connection to " +
                                connection.getRemoteHost() + " at port " +
                                connection.getRemotePort());

                        newE.initCause(e);
                        throw newE;
                    } else {
                        timerTask.resetStatus();
                        throw e;
                    }
                } else {
                    throw e;
                }
            } finally {
                if (timerTask != null) {
                    // Cancelled on every path so the task cannot fire after the flush has returned
                    // or failed.
                    timerTask.cancel();
                }
            }

        }
    }

    /**
     * Flushes the data in the head of the buffer to the designated output
     * stream, preceded by its length. If the stream is a CDRWriter, each piece
     * of data is copied directly to the stream without first flattening its
     * contents to a contiguous byte array.
     */
    public void flushTo(org.omg.CORBA.portable.OutputStream stream) {
        if (stream != null) {
            synchronized(stream) {
                // The byte count goes out as a CORBA long ahead of the data.
                stream.write_long(availableData);
                if (stream instanceof CDRWriter){
                    flushDataTo((CDRWriter)stream);
                }
                else{
                    // On this path reset() empties the buffer and restores pieceSize before the
                    // copy is written; the CDRWriter path leaves pieceSize unchanged.
                    byte[] b = toByteArray();
                    reset();
                    stream.write_octet_array(b,0,b.length);
                }
            }
        }
    }

    /**
     * Copies data starting at the data cursor into the given array. Only the
     * dataPieceCursor is moved; nothing is freed.
     */
    private void copyDataToByteArray(Piece p, byte[] b) {
        int start = 0;
        int len;
        // b.length sets how many bytes are copied, so the caller must not size b past the data
        // between the cursor and the tail.
        int l = b.length;
        while (l > 0) {
            len = Math.min(l, p.data.length - dataPieceCursor);
            System.arraycopy(p.data, dataPieceCursor, b, start, len);
            p = incrementDataCursor(len, p);
            start += len;
            l -= len;
        }
    }

    /** Returns copy of active data. */
    public byte[] toByteArray() {
        byte[] b;
        if (availableData == 0) {
            b = ZERO_BYTE_ARRAY;
        } else {
            b = new byte[availableData];
            Piece p = setDataCursorToHead();
            copyDataToByteArray(p, b);
        }
        return b;
    }

    /**
     * Returns copy of active data after that referenced by the given Position
     * reference. Returns an empty array if the position is missing or invalid,
     * or is at the tail offset.
     */
    public byte[] toByteArrayFrom(ByteBuffer.Position pos) {
        byte[] b;
        if (pos == null || !pos.isValid(this)) {
            b = ZERO_BYTE_ARRAY;
        } else {
            int offset = pos.getOffset();
            if (offset == tailOffset) {
                b = ZERO_BYTE_ARRAY;
            } else {
                // For example, a position at offset 100 with the tail at 1124 yields 1024 bytes.
                b = new byte[tailOffset - offset];
                Piece p = setDataCursor((Position) pos);
                copyDataToByteArray(p, b);
            }
        }
        return b;
    }

    /** Returns stringified version of data for debugging */
    public String toString() {
        StringWriter sw = new StringWriter(availableData * 2);
        PrintWriter pw = new PrintWriter(sw);
        int bytesPerLine = 16;
        int start;
        int len;
        int lenToPrint = 0;
        int i = 0;
        // Dumps 16 bytes per line. On the line that reaches the end of the data, len may be cut at
        // a piece edge, and lenToPrint pads its hex column.
        Piece p = setDataCursorToHead();
        while (i < availableData) {
            start = i;
            if (start + bytesPerLine > availableData) {
                len = Math.min(availableData - start, p.data.length -
                                                      dataPieceCursor);
                if (len == availableData - start) {
                    lenToPrint = bytesPerLine - len;
                }
            } else {
                len = bytesPerLine;
            }
            writeHexString(pw, p.data, dataPieceCursor, len, lenToPrint);
            pw.println(new String(p.data, dataPieceCursor, len));
            p = incrementDataCursor(len, p);
            i += len;
        }
        return sw.toString();
    }
}
