package com.ibm.rmi.iiop;

/**
 * A pool of equally sized buffers for the ORB's output streams.
 */
public class BufferPool {

    protected final String name;

    /** The size of each buffer. */
    protected final int bufferSize;

    /** The most buffers the pool keeps. */
    protected final int capacity;

    public BufferPool(String name, int bufferSize, int capacity) {
        this.name = name;
        this.bufferSize = bufferSize;
        this.capacity = capacity;
    }
}
