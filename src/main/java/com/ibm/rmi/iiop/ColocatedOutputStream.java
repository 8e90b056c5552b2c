package com.ibm.rmi.iiop;

/**
 * An output stream whose data is read back in this process. Its
 * FragmentObserver is told once, when the stream is closed, and the stream
 * it creates to read the data loads classes through its class loader.
 */
public class ColocatedOutputStream extends com.ibm.CORBA.iiop.CDROutputStream {

    private final FragmentObserver observer;

    private final ClassLoader loader;

    private boolean closed = false;

    public ColocatedOutputStream(ORB orb, FragmentObserver observer, ClassLoader loader) {
        super(orb, (byte) 1, orb.getMaxGIOPMinor());
        this.observer = observer;
        this.loader = loader;
    }

    /**
     * The data is complete: tells the observer.
     */
    public void close() {
        boolean first;
        // The flag flips under the lock, so repeated or concurrent closes tell the observer only
        // once. The call itself runs outside the lock.
        synchronized (this) {
            first = !closed;
            closed = true;
        }
        if (first) {
            observer.firstFragmentSent();
        }
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        CDRReader in = (CDRReader) super.create_input_stream();
        // Values read back load their classes through the loader given to this stream.
        in.setClassLoader(loader);
        return in;
    }
}
