package com.ibm.rmi.iiop;

import com.ibm.rmi.util.buffer.SequentialByteBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of buffers of one initial size for the ORB's output streams.
 */
public class BufferPool {

    protected final String name;

    /** The initial size of each buffer. */
    protected final int bufferSize;

    /** The most buffers the pool keeps. */
    protected final int capacity;

    /**
     * Used as a stack: the buffer released last is handed out first.
     */
    private final List<SequentialByteBuffer> free = new ArrayList<SequentialByteBuffer>();

    public BufferPool(String name, int bufferSize, int capacity) {
        this.name = name;
        this.bufferSize = bufferSize;
        this.capacity = capacity;
    }

    /**
     * @return a pooled buffer, or a new one when the pool is empty
     */
    public synchronized SequentialByteBuffer getBuffer() {
        // A new buffer is not counted against capacity; only releaseBuffer keeps the pool within
        // it.
        return free.isEmpty() ? new SequentialByteBuffer(bufferSize) : free.remove(free.size() - 1);
    }

    /**
     * Takes back an emptied buffer, unless the pool is full.
     */
    public synchronized void releaseBuffer(SequentialByteBuffer buffer) {
        // A buffer released to a full pool is dropped. The pool does not empty buffers;
        // CDRWriter.releaseBuffer resets them before handing them back.
        if (free.size() < capacity) {
            free.add(buffer);
        }
    }
}
