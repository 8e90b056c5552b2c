/*
 * Carries GIOP messages over one socket. send writes each message under a lock on the output
 * stream and splits it into fragments when it exceeds the ORB's fragment size. readMessage reads
 * each incoming message, joins fragments by key and passes the whole message to the GIOP handler;
 * it runs for the connection once start has registered it with the reader pool. Callers pair
 * expect, which registers a Reply before sending, with await, while deliver completes the Reply
 * from the reading side and close fails every Reply still registered. What is learnt of the
 * partner (version, code sets, CodeBase, addressing) is kept under the connection's own monitor.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.util.WriteTimerTask;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.SimpleByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TIMEOUT;

/**
 * A connection to a remote host and port: it sends GIOP messages, its
 * reader thread reads them, and it records what it learns of the partner
 * ORB at the other end.
 */
public class Connection implements ORBConnection, PartnerVersion {

    private static final String CLASS = Connection.class.getName();

    protected final ORB orb;

    private final TransportManager manager;

    private final Socket socket;

    private final DataInputStream in;

    private final OutputStream out;

    private final String remoteHost;

    private final int remotePort;

    /** Whether the partner connected to this ORB's listener. */
    final boolean accepted;

    /**
     * The handle the reader pool returned in start, given back to the pool on close.
     */
    private Object reader;

    /**
     * Volatile so that isClosed can read it without a lock; it is written only while the replies
     * lock is held, so expect and close see each other's effects.
     */
    private volatile boolean closed = false;

    private short partnerMajor;
    private short partnerMinor;
    private short partnerExtended;
    private byte[] codeBaseRef;
    private short addressingDisposition;
    private boolean postInitialRequestContexts = false;
    private int charCodeSet;
    private int wcharCodeSet;

    /**
     * Read and incremented only through the synchronized nextRequestId, so ids count up from 1.
     */
    private int lastRequestId = 0;

    /** The replies awaited, by request id. */
    private final Map<Integer, Reply> replies = new HashMap<Integer, Reply>();

    /** The messages whose fragments are being joined, by request id; -1 in GIOP 1.1. */
    private final Map<Integer, ByteArrayOutputStream> fragments =
        new HashMap<Integer, ByteArrayOutputStream>();

    /**
     * A reply awaited: the reply, or the exception that ended the wait.
     */
    static final class Reply {
        private Object value;
        private RuntimeException error;
        private boolean sent = false;

        synchronized void complete(Object value, RuntimeException error) {
            this.value = value;
            this.error = error;
            notifyAll();
        }

        synchronized RuntimeException getError() {
            return error;
        }

        synchronized Object await(long timeout) throws InterruptedException {
            // The deadline is fixed once, so a wake-up only shortens the next wait: with a timeout
            // of 5000 and a wake-up after 2000 ms, the loop waits about 3000 ms more. A timeout of
            // 0 waits with no limit.
            long end = System.currentTimeMillis() + timeout;
            while (value == null && error == null) {
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    // Time has run out and value is still null, which the caller treats as a
                    // timeout.
                    break;
                }
                wait(timeout > 0 ? left : 0);
            }
            if (error != null) {
                // The exception is thrown in the waiting thread, not in the thread that completed
                // the Reply.
                throw error;
            }
            return value;
        }
    }

    Connection(ORB orb, TransportManager manager, Socket socket, boolean accepted)
        throws IOException {
        this.orb = orb;
        this.manager = manager;
        this.socket = socket;
        this.accepted = accepted;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        remoteHost = socket.getInetAddress().getHostAddress();
        remotePort = socket.getPort();
        charCodeSet = orb.getCharEncoding();
        wcharCodeSet = orb.getWCharEncoding();
    }

    /** Starts the connection's reader. */
    void start() {
        reader = orb.getReaderPool().addConnection(this);
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized short getPartnerMajor() {
        return partnerMajor;
    }

    public synchronized short getPartnerMinor() {
        return partnerMinor;
    }

    public synchronized short getPartnerExtended() {
        return partnerExtended;
    }

    public synchronized void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }

    /**
     * Records the IOR of the partner's CodeBase, from its
     * SendingContextRunTime service context.
     */
    public synchronized void setCodeBaseRefByteArray(byte[] codeBaseRef) {
        this.codeBaseRef = codeBaseRef;
    }

    public synchronized byte[] getCodeBaseRefByteArray() {
        return codeBaseRef;
    }

    public synchronized void setAddressingDisposition(short disposition) {
        addressingDisposition = disposition;
    }

    public synchronized short getAddressingDisposition() {
        return addressingDisposition;
    }

    public synchronized boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }

    public synchronized void setPostInitialRequestContexts() {
        postInitialRequestContexts = true;
    }

    /**
     * Sets the code sets the partner's char and wchar data are in.
     */
    public synchronized void setCodeSets(int charCodeSet, int wcharCodeSet) {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    public synchronized int getCharCodeSet() {
        return charCodeSet;
    }

    public synchronized int getWCharCodeSet() {
        return wcharCodeSet;
    }

    synchronized int nextRequestId() {
        return ++lastRequestId;
    }

    /**
     * Registers a reply to wait for.
     */
    Reply expect(int requestId) {
        Reply r = new Reply();
        synchronized (replies) {
            // A Reply registered after close would never be completed, so it fails at once with
            // COMPLETED_NO, since nothing was sent. await then throws instead of waiting.
            if (closed) {
                r.complete(null, failure(CompletionStatus.COMPLETED_NO));
            }
            replies.put(requestId, r);
        }
        return r;
    }

    /**
     * Waits for the reply.
     *
     * @param timeout in milliseconds, or 0 for no limit
     * @throws TIMEOUT if no reply came in time
     */
    Object await(int requestId, Reply r, int timeout) {
        try {
            // A null value means the deadline passed or the thread was interrupted; both cases end
            // in the TIMEOUT below.
            Object value = r.await(timeout);
            if (value != null) {
                return value;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status that wait cleared, so the caller can see it.
            Thread.currentThread().interrupt();
        } finally {
            // Drops the registration whether the reply came, the wait timed out or an exception
            // was thrown, so the map keeps no entries for finished requests.
            forget(requestId);
        }
        throw new TIMEOUT("No reply to request " + requestId + " from " + remoteHost + ":"
                          + remotePort + " within " + timeout + " ms", 1229124377,
                          CompletionStatus.COMPLETED_MAYBE);
    }

    void forget(int requestId) {
        synchronized (replies) {
            replies.remove(requestId);
        }
    }

    /** Hands a reply to the request waiting for it. */
    void deliver(int requestId, Object reply) {
        Reply r;
        synchronized (replies) {
            // Removing the entry under the lock means each Reply is completed at most once. A
            // reply for a request no longer registered, for example after a timeout, is dropped.
            r = replies.remove(requestId);
        }
        if (r != null) {
            r.complete(reply, null);
        }
    }

    private COMM_FAILURE failure(CompletionStatus status) {
        return new COMM_FAILURE("Connection to " + remoteHost + ":" + remotePort + " closed",
                                1229124369, status);
    }

    /**
     * Sends a message, in fragments if it is larger than the ORB's fragment
     * size and its GIOP version has them.
     *
     * @return true if it went out in fragments
     */
    boolean send(IIOPOutputStream message) {
        int size = message.offset();
        // The fragment size is rounded down to a multiple of 8, so 1030 becomes 1024.
        int fragmentSize = orb.getFragmentSize() & ~7;
        try {
            // Holding the stream's lock keeps the fragments of one message from interleaving with
            // bytes that another thread sends.
            synchronized (out) {
                // Fragments exist only from GIOP 1.1 on, and a size of 16 or less leaves no room
                // for data after a 1.2 fragment header.
                if (message.minor >= 1 && fragmentSize > 16 && size > fragmentSize) {
                    byte[] data = message.toByteArray();
                    message.buffer.reset();
                    // A GIOP 1.2 fragment header is 16 bytes: the 12-byte GIOP header followed by
                    // the request id, which the copy below takes from the original message.
                    int header = message.minor >= 2 ? 16 : 12;
                    for (int at = 0; at < data.length;) {
                        // The first piece holds the original headers within the fragment size, and
                        // later pieces leave room for their own header. With a size of 1024, a
                        // 2500-byte 1.2 message and a 16-byte header, n is 1024, then 1008, then
                        // the remaining 468, giving pieces of 1024, 1024 and 484 bytes.
                        int n = Math.min(data.length - at, at == 0 ? fragmentSize : fragmentSize - header);
                        // Each piece but the last is cut to a multiple of 8 so the next fragment's
                        // data stays aligned; the last piece takes the rest, whatever its length.
                        n = at + n < data.length ? n & ~7 : n;
                        byte[] piece;
                        if (at == 0) {
                            piece = Arrays.copyOf(data, n);
                        } else {
                            // The copy takes the original message's first header bytes as this
                            // fragment's header, and then the data at the current offset
                            // overwrites what follows them.
                            piece = Arrays.copyOf(data, header + n);
                            piece[7] = IIOPOutputStream.FRAGMENT;
                            System.arraycopy(data, at, piece, header, n);
                        }
                        at += n;
                        // Bit 1 of the flags byte says more fragments follow, so it is set on
                        // every piece except the last.
                        piece[6] = (byte) (at < data.length ? piece[6] | 2 : piece[6] & ~2);
                        // The size in bytes 8 to 11 counts only what follows the 12-byte GIOP
                        // header.
                        System.arraycopy(IIOPOutputStream.int4(piece.length - 12), 0, piece, 8, 4);
                        SimpleByteBuffer b = new SimpleByteBuffer(piece.length);
                        b.write(piece, 0, piece.length);
                        // Each piece is traced on its own only when tracing splits messages.
                        write(b, Trace.split);
                    }
                    return true;
                }
                write(message.buffer, true);
                return false;
            }
        } catch (IOException e) {
            Trc.info(e, CLASS, "send");
            // A failed write may have sent part of a message, so waiting requests fail as
            // COMPLETED_MAYBE and the caller gets a COMM_FAILURE with the IOException as its
            // cause.
            close(CompletionStatus.COMPLETED_MAYBE);
            COMM_FAILURE f = failure(CompletionStatus.COMPLETED_MAYBE);
            f.initCause(e);
            throw f;
        }
    }

    private void write(ByteBuffer data, boolean dump) throws IOException {
        if (dump && orb.CommTraceIsEnabled()) {
            Trc.info("Sent to " + remoteHost + ":" + remotePort + "\n", data, CLASS, "write");
        }
        // The write timeout is in seconds and is converted to milliseconds, so 30 becomes 30000;
        // it applies only when the ORB has a timer.
        int timeout = orb.getSocketWriteTimeout();
        if (timeout > 0 && orb.getTimer() != null) {
            data.flushTo(out, orb.getTimer(), timeout * 1000L, new WriteTimerTask(this));
        } else {
            data.flushTo(out);
        }
    }

    /**
     * Reads one GIOP message and hands it on; fragments are joined first.
     */
    public void readMessage() throws IOException {
        byte[] header = new byte[12];
        in.readFully(header);
        // Accepts only the GIOP magic with major version 1 and minor 0 to 2. Anything else gets a
        // MessageError reply, and reading ends with an IOException.
        if (header[0] != 'G' || header[1] != 'I' || header[2] != 'O' || header[3] != 'P'
            || header[4] != 1 || header[5] > 2) {
            manager.giop.sendMessage(this, IIOPOutputStream.MESSAGE_ERROR);
            throw new IOException("Not a GIOP 1.0 to 1.2 message");
        }
        boolean little = (header[6] & 1) != 0;
        byte minor = header[5];
        // The body length is bytes 8 to 11 of the header, read in the sender's byte order.
        byte[] message = new byte[12 + intAt(header, 8, little)];
        System.arraycopy(header, 0, message, 0, 12);
        in.readFully(message, 12, message.length - 12);
        // When tracing splits messages, each received piece is dumped as it arrives; otherwise
        // only the complete message is dumped below.
        if (orb.CommTraceIsEnabled() && Trace.split) {
            dump(message);
        }
        boolean more = minor >= 1 && (header[6] & 2) != 0;
        // In GIOP 1.2, fragments are matched by the request id that follows the header. GIOP 1.1
        // fragments carry none, so they all share key -1 and only one fragmented message can be
        // joined at a time.
        int key = minor >= 2 && message.length >= 16 ? intAt(message, 12, little) : -1;
        if (header[7] == IIOPOutputStream.FRAGMENT) {
            ByteArrayOutputStream joined = fragments.get(key);
            if (joined == null) {
                // A fragment with no message begun under its key is dropped.
                return;
            }
            // Only the fragment's data is appended; its own header, 16 bytes in 1.2 and 12 in 1.1,
            // is left out.
            joined.write(message, minor >= 2 ? 16 : 12, message.length - (minor >= 2 ? 16 : 12));
            if (more) {
                return;
            }
            fragments.remove(key);
            message = joined.toByteArray();
        } else if (more) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            joined.write(message, 0, message.length);
            fragments.put(key, joined);
            // While a message is being joined, reads on the socket use the ORB's fragment timeout.
            socket.setSoTimeout(orb.getFragmentTimeout());
            return;
        }
        if (fragments.isEmpty()) {
            // The unlimited read timeout is restored only when no message is left being joined.
            socket.setSoTimeout(0);
        }
        if (orb.CommTraceIsEnabled() && !Trace.split) {
            dump(message);
        }
        manager.giop.handle(this, message);
    }

    private void dump(byte[] message) {
        SimpleByteBuffer b = new SimpleByteBuffer(message.length);
        b.write(message, 0, message.length);
        Trc.info("Received from " + remoteHost + ":" + remotePort + "\n", b, CLASS, "readMessage");
    }

    static int intAt(byte[] b, int at, boolean little) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Builds the value most significant byte first, taking the bytes from the end when
            // little is true: the bytes 00 00 01 00 give 256 big-endian and 65536 little-endian.
            v = (v << 8) | (b[at + (little ? 3 - i : i)] & 0xff);
        }
        return v;
    }

    /**
     * Closes the connection; the requests still waiting fail.
     */
    public void close() {
        close(CompletionStatus.COMPLETED_MAYBE);
    }

    void close(CompletionStatus status) {
        synchronized (replies) {
            // Only the first call to close does the work; later calls return here.
            if (closed) {
                return;
            }
            closed = true;
            for (Iterator<Reply> it = replies.values().iterator(); it.hasNext();) {
                // Each waiting request is woken with a COMM_FAILURE carrying the given completion
                // status, and its entry is removed.
                it.next().complete(null, failure(status));
                it.remove();
            }
        }
        try {
            // The socket is closed outside the replies lock, and a failure to close is ignored
            // because the connection is already marked closed.
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
        manager.remove(this);
        // The reader is null when start never ran, and then there is nothing to remove from the
        // pool.
        if (reader != null) {
            orb.getReaderPool().removeConnection(this, reader);
        }
    }

    public String toString() {
        return "Connection[" + remoteHost + ":" + remotePort + "]";
    }
}
