/*
 * Makes deep copies of one object, or of an array of call arguments, by marshalling them into a
 * CORBA output stream and reading them back through an input stream made from that output stream.
 * When the ORB is the IBM ORB with its work queue on, the Ibm copiers are used: firstFragmentSent
 * hands the copier to a worker thread from the ORB's colocated pool. Otherwise the Portable
 * copiers read on the caller's thread. getCopy and waitForCompletion run doWork themselves unless
 * a worker already claimed it, wait for the completed flag, then rethrow any exception the read
 * stored. In the Ibm copiers, state shared by the caller and the worker is reached only through
 * synchronized accessors.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UtilDelegateImpl;
import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.LoaderRetriever;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class ObjectCopierFactory {

    private static final String CLASS = ObjectCopierFactory.class.getName();

    /**
     * Passes a null copy object, so the object copier has no holder and doWork reads the copy with
     * read_value.
     */
    public static ObjectCopier create(org.omg.CORBA.ORB orb, ClassLoader cl, LoaderRetriever loaderRetriever) {
        return (create(orb, cl, loaderRetriever, null));
    }

    /**
     * Returns false for any ORB that is not the IBM ORB, so such ORBs always get the portable
     * copiers.
     */
    private static boolean useIbmCopier(org.omg.CORBA.ORB orb) {
        return orb instanceof com.ibm.rmi.corba.ORB && ((com.ibm.rmi.corba.ORB) orb).useWorkQueue();
    }

    public static ObjectCopier create(org.omg.CORBA.ORB orb, ClassLoader cl, LoaderRetriever loaderRetriever,
            Object copyObject /* could be null */) {
        AbstractObjectCopier copier = useIbmCopier(orb) ? new IbmObjectCopier(loaderRetriever)
                : new PortableObjectCopier();
        // init must run before the copier is returned, because it creates the output stream and
        // sets the thread pool that every later call relies on.
        copier.init(orb, cl, copyObject);
        Trc.info(CLASS, "create:82");
        return (copier);
    }

    /**
     * The array is copied in place: doWork replaces copyable elements of copyArray with their
     * copies. holders, when given, supplies the Streamable instances that receive the copies,
     * matched by index.
     */
    public static ObjectCopier create(org.omg.CORBA.ORB orb, ClassLoader cl, LoaderRetriever loaderRetriever,
            Object[] copyArray,
            Object[] holders /* could be null */) {
        AbstractArrayCopier copier = useIbmCopier(orb) ? new IbmArrayCopier(loaderRetriever)
                : new PortableArrayCopier();
        copier.init(orb, cl, copyArray, holders);
        Trc.info("Copier created is = " + copier, CLASS, "create:96");
        return (copier);
    }

    private static abstract class AbstractCopier implements ObjectCopier, FragmentObserver, InvocationHandler,
            PrivilegedAction
    {
        /**
         * Shared stateless action that reads the current thread's context class loader under
         * privileges.
         */
        private final static class GetContextClassLoaderAction implements PrivilegedAction<ClassLoader> {
            static final PrivilegedAction<ClassLoader> INSTANCE = new GetContextClassLoaderAction();

            @Override
            public ClassLoader run() {
                return (Thread.currentThread().getContextClassLoader());
            }
        }

        /**
         * Null for the portable copiers, which makes firstFragmentSent do nothing and leaves
         * doWork to waitForCompletion on the caller's thread.
         */
        private ThreadPool threadPool = null;

        private ClassLoader classLoader = null;

        /**
         * For object copiers this holds the optional holder until doWork replaces it with the
         * copy; for array copiers it is the argument array, updated in place.
         */
        private Object copy = null;

        /**
         * Holds the caller's loader until the worker installs it, and afterwards holds the
         * worker's own loader so it can be restored; run() swaps the two.
         */
        private ClassLoader savedContextClassLoader = null;

        private Exception exception = null;

        /**
         * Cleared once by setCompleted, even when the read failed, so waiters always wake up.
         */
        private boolean incomplete = true;

        private OutputStream outputStream = null;

        /**
         * Makes workToDo return true only once, so doWork's body runs at most once whether the
         * worker or the caller gets there first.
         */
        private boolean workStarted = false;

        private InputStream inputStream = null;

        private static final Class[] proxyTypes = new Class[] { WorkUnit.class };

        private final LoaderRetriever loaderRetriever;

        protected void init(ClassLoader classLoader, Object copy, OutputStream outputStream, ThreadPool threadPool) {
            this.classLoader = classLoader;
            this.copy = copy;
            this.outputStream = outputStream;
            this.threadPool = threadPool;
        }

        /**
         * Creates the input stream from the output stream on first use and reuses it afterwards.
         */
        protected final InputStream getInputStream() {
            if (null == inputStream)
                inputStream = (InputStream) getOutputStream().create_input_stream();
            return (inputStream);
        }

        /**
         * If a worker already claimed the work, the doWork call here does nothing and the caller
         * just blocks in waitUntilComplete.
         */
        @Override
        public final void waitForCompletion() throws Exception {
            // doWork is either done in waitForCompletion or firstFragmentSent depending upon
            // threadpool is null or otherwise respectively
            doWork();
            waitUntilComplete();
            Exception exception = getException();
            if (null != exception)
                throw (exception);
            Trc.info("Copying Done", CLASS, "waitForCompletion:159");
        }

        @Override
        public final void firstFragmentSent() {
            // The caller's context class loader is saved here so that invoke can install it on the
            // worker thread. Only the Ibm copiers have a pool, so the null loaderRetriever of the
            // portable copiers is never used to define the proxy.
            if (null != threadPool) {
                setSavedContext(AccessController.doPrivileged(GetContextClassLoaderAction.INSTANCE));
                WorkUnit workUnit = (WorkUnit) Proxy.newProxyInstance(loaderRetriever.getUserDefinedLoader(),
                        proxyTypes, this);
                threadPool.startWorkerThread(workUnit);
            }
        }

        protected abstract void waitUntilComplete();

        protected ClassLoader getClassLoader() {
            return (classLoader);
        }

        @Override
        public Object getCopy() throws Exception {
            waitForCompletion();
            return (copy);
        }

        // need this as we don't want to invoke waitForCompletion unless user does
        // getCopy()
        protected final Object getCopyInternal() {
            return (copy);
        }

        protected void setCopy(Object copy) {
            this.copy = copy;
        }

        protected void setException(Exception exception) {
            this.exception = exception;
        }

        protected Exception getException() {
            return (exception);
        }

        protected void setCompleted() {
            incomplete = false;
        }

        protected boolean isIncomplete() {
            return (incomplete);
        }

        public OutputStream getOutputStream() {
            return (outputStream);
        }

        // workToDo() can be invoked from only one thread so it doesn't need to be sync
        // (needs to be over-ridden in case of ibm).
        protected boolean workToDo() {
            if (workStarted)
                return (false);
            workStarted = true;
            return (true);
        }

        @Override
        // InvocationHandler
        public final Object invoke(Object proxy, Method method, Object[] args) {
            Trc.info(CLASS, "The Worker-Thread is invoked");
            /* set contextClassLoader */
            AccessController.doPrivileged(this);
            try {
                doWork();
            } finally {
                /* reset context ClassLoader */
                AccessController.doPrivileged(this);
            }
            Trc.info(CLASS, "After the Worker-Thread is done with doWork");
            return (null);
        }

        protected AbstractCopier(LoaderRetriever loaderRetriever) {
            this.loaderRetriever = loaderRetriever;
        }

        protected abstract void doWork();

        private synchronized ClassLoader getSavedContext() {
            return (savedContextClassLoader);
        }

        private synchronized void setSavedContext(ClassLoader cl) {
            savedContextClassLoader = cl;
        }

        // set/reset ContextClassLoader
        @Override
        // PrivilegedAction
        public final Object run() {
            Thread currentThread = Thread.currentThread();
            ClassLoader savedContextClassLoader = getSavedContext();
            // save current
            setSavedContext(currentThread.getContextClassLoader());
            // reset
            currentThread.setContextClassLoader(savedContextClassLoader);
            return (null);
        }

    }

    private static abstract class AbstractObjectCopier extends AbstractCopier {

        protected AbstractObjectCopier(LoaderRetriever loaderRetriever) {
            super(loaderRetriever);
        }

        @Override
        protected void doWork() {
            if (workToDo()) {
                // The cast requires the stream to be a CDRReader; any other stream type fails with
                // a ClassCastException before the read starts.
                InputStream in = (CDRReader) getInputStream();
                // A non-null copy object must be a Streamable, or this cast fails.
                Streamable holder = getStreamable();
                ((CDRReader) in).setCollocated(true);
                try {
                    // Without a holder the copy is a new value from read_value; with one, the
                    // holder passed in is filled from the stream and becomes the copy itself.
                    if (null == holder)
                        setCopy(in.read_value());
                    else {
                        holder._read(in);
                        setCopy(holder);
                    }
                } catch (Exception e) {
                    // The exception is kept, not thrown, so it can be rethrown on the thread that
                    // asks for the copy.
                    setException(e);
                }
                // Runs after both success and failure, so waitUntilComplete never blocks forever
                // on a failed read.
                setCompleted();
            }
        }

        abstract void init(org.omg.CORBA.ORB orb, ClassLoader cl, Object copy);

        protected Streamable getStreamable() {
            return ((Streamable) getCopyInternal());
        }
    }

    private final static class PortableObjectCopier extends AbstractObjectCopier {

        @Override
        final void init(org.omg.CORBA.ORB orb, ClassLoader cl, Object copyObject) {
            // When the stream is a CDRWriter, the ORB is cast to the IBM ORB to copy its character
            // code sets and partner version, and stream format version 2 is set.
            OutputStream o = (OutputStream) orb.create_output_stream();
            if (o instanceof CDRWriter) {
                ((CDRWriter) o).setCodeSets(((com.ibm.rmi.corba.ORB) orb).getCharEncoding(),
                        ((com.ibm.rmi.corba.ORB) orb).getWCharEncoding());
                ((CDRWriter) o).setPartnerVersion(((com.ibm.rmi.corba.ORB) orb).getPartnerVersion());
                ((CDRWriter) o).setStreamFormatVersion((byte) 2);
            }
            // A null thread pool keeps all reading on the calling thread.
            super.init(cl, copyObject, o, null);
        }

        @Override
        protected final void waitUntilComplete() {
            // With no pool, doWork has already run to completion on this thread inside
            // waitForCompletion, so nothing is left to wait for.
            assert false == isIncomplete();
        }

        PortableObjectCopier() {
            super(null);
        }

        @Override
        protected final void doWork() {
            // The reader gets the copier's class loader before reading, so the classes of the
            // copied values are resolved through it.
            InputStream in = getInputStream();
            if (in instanceof CDRReader)
                ((CDRReader) in).setClassLoader(getClassLoader());
            super.doWork();
        }

    }

    private final static class IbmObjectCopier extends AbstractObjectCopier {

        @Override
        final synchronized void init(org.omg.CORBA.ORB orb, ClassLoader cl, Object copyObject) {
            com.ibm.rmi.corba.ORB ibmOrb = (com.ibm.rmi.corba.ORB) orb;
            // The copier is passed to the colocated output stream as its fragment observer, which
            // is how firstFragmentSent is reached.
            super.init(cl, copyObject, ibmOrb.create_colocated_outputstream(this, cl),
                    ibmOrb.getColocatedThreadPool());
        }

        @Override
        public final synchronized OutputStream getOutputStream() {
            return (super.getOutputStream());
        }

        @Override
        public final synchronized Object getCopy() throws Exception {
            return (super.getCopy());
        }

        @Override
        protected final synchronized void setCopy(Object copy) {
            super.setCopy(copy);
        }

        IbmObjectCopier(LoaderRetriever loaderRetriever) {
            super(loaderRetriever);
        }

        @Override
        protected final synchronized void waitUntilComplete() {
            // Loops until the flag is cleared, which covers spurious wakeups; interrupts are
            // swallowed and waiting continues.
            while (isIncomplete())
                try {
                    wait();
                } catch (InterruptedException e) {
                }
        }

        @Override
        protected final synchronized ClassLoader getClassLoader() {
            return (super.getClassLoader());
        }

        @Override
        protected final synchronized Streamable getStreamable() {
            return (super.getStreamable());
        }

        @Override
        protected final synchronized void setException(Exception e) {
            super.setException(e);
        }

        @Override
        protected final synchronized void setCompleted() {
            super.setCompleted();
            // Called inside the lock, so it wakes a thread blocked in waitUntilComplete on this
            // copier.
            notify();
        }

        @Override
        protected final synchronized boolean workToDo() {
            return (super.workToDo());
        }

        @Override
        protected final synchronized Exception getException() {
            return (super.getException());
        }
    }

    private static abstract class AbstractArrayCopier extends AbstractCopier {

        /**
         * Optional Streamable instances matched to copyArray by index; may be null or shorter than
         * the array.
         */
        private Object[] holders = null;

        /**
         * Kept only for doPassByReference, which is consulted when no class loader is given.
         */
        private org.omg.CORBA.ORB orb = null;

        protected AbstractArrayCopier(LoaderRetriever loaderRetriever) {
            super(loaderRetriever);
        }

        @Override
        protected void doWork() {
            if (workToDo()) {
                InputStream in = getInputStream();
                ClassLoader cl = getClassLoader();
                Object[] copyArray = getCopyArray();
                Object[] holders = getHolders();
                org.omg.CORBA.ORB orb = getOrb();
                ((CDRReader) in).setCollocated(true);
                // Strings are not read in the main loop but in a second pass at the end. The reads
                // therefore assume the stream holds every other copied value first, in array
                // order, and then the strings in array order.
                boolean stringParamFound = false;
                try {
                    for (int i = 0; i < copyArray.length; i++) {
                        Object copy = copyArray[i];
                        // Null, SystemException and Remote elements are left as they are and
                        // nothing is read for them.
                        if (copy == null || copy instanceof SystemException || copy instanceof Remote)
                            continue;

                        if ((copy instanceof String)) {
                            stringParamFound = true;
                            continue;
                        }

                        // CORBA object references are kept as is; without a class loader, elements
                        // the ORB says may be passed by reference are kept too.
                        if ((copy instanceof org.omg.CORBA.Object) || // skip org.omg.CORBA.Object
                                (null == cl && doPassByReference(copy, orb)))
                            continue;

                        Object x = null;
                        // Example: for ["a", s, null] with s Serializable, i=0 is flagged as a
                        // string, i=1 is replaced by read_value, i=2 is skipped; the second pass
                        // then reads the string for i=0.
                        if (copy instanceof Serializable)
                            x = in.read_value(); // read_value for serializables
                        else {
                            // streamables are read through a holder instance
                            if ((holders != null) && (i < holders.length) && (holders[i] != null))
                                x = holders[i];
                            else {
                                // With no usable holder, a new instance of the element's class is
                                // made; when a loader is given the class is loaded by name through
                                // it, so the copy's class comes from that loader.
                                Class holderclass = copy.getClass();
                                if (null != cl)
                                    holderclass = Class.forName(holderclass.getName(), false, cl);
                                x = holderclass.newInstance();
                            }
                            // The holder reads from the stream only when the original's value
                            // field is non-null; otherwise the new holder keeps its default value.
                            if (hasNonNullValue(copy))
                                ((Streamable) x)._read(in);
                        }
                        copyArray[i] = x;
                    }
                    if (stringParamFound)
                        for (int i = 0; i < copyArray.length; i++)
                            if ((copyArray[i] instanceof String))
                                copyArray[i] = in.read_value(); // String params have to be read now
                } catch (Exception e) {
                    setException(e);
                }
                setCompleted();
            }
        }

        /**
         * Reads the public field named value reflectively under privileges; an element without
         * such a field makes getField throw, and doWork stores that exception.
         */
        private final boolean hasNonNullValue(final Object object) throws Exception {
            return (null != AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws Exception {
                    return (object.getClass().getField("value").get(object));
                }
            }));
        }

        private final boolean doPassByReference(Object copy, org.omg.CORBA.ORB orb)
        {
            return (UtilDelegateImpl.doPassByReference(copy, orb));
        }

        abstract void init(org.omg.CORBA.ORB orb, ClassLoader cl, Object[] copyArray, Object[] holders);

        /**
         * Sets the shared copier state first, then the ORB and holders that only array copying
         * uses.
         */
        protected final void init(org.omg.CORBA.ORB orb, ClassLoader cl, Object copy, Object[] holders,
                OutputStream outputStream, ThreadPool threadPool)
        {
            super.init(cl, copy, outputStream, threadPool);
            this.orb = orb;
            this.holders = holders;
        }

        protected org.omg.CORBA.ORB getOrb()
        {
            return (this.orb);
        }

        protected Object[] getCopyArray() {
            return ((Object[]) getCopyInternal());
        }

        protected Object[] getHolders() {
            return (holders);
        }
    }

    private final static class PortableArrayCopier extends AbstractArrayCopier {

        @Override
        final void init(org.omg.CORBA.ORB orb, ClassLoader cl, Object[] copyArray, Object[] holders)
        {
            OutputStream o = (OutputStream) orb.create_output_stream();
            if (o instanceof CDRWriter) {
                ((CDRWriter) o).setCodeSets(((com.ibm.rmi.corba.ORB) orb).getCharEncoding(),
                        ((com.ibm.rmi.corba.ORB) orb).getWCharEncoding());
                ((CDRWriter) o).setPartnerVersion(((com.ibm.rmi.corba.ORB) orb).getPartnerVersion());
                ((CDRWriter) o).setStreamFormatVersion((byte) 2);
            }
            // Like the portable object copier, this copier reads on the caller's thread because
            // the pool is null.
            super.init(orb, cl, copyArray, holders, o, null);
        }

        PortableArrayCopier() {
            super(null);
        }

        @Override
        protected final void doWork() {
            // The loader is set on the reader before the elements are read, so Serializable values
            // resolve their classes through it.
            InputStream in = getInputStream();
            if (in instanceof CDRReader)
                ((CDRReader) in).setClassLoader(getClassLoader());
            super.doWork();
        }

        @Override
        protected final void waitUntilComplete() {
            assert false == isIncomplete();
        }

    }

    private final static class IbmArrayCopier extends AbstractArrayCopier {

        IbmArrayCopier(LoaderRetriever loaderRetriever) {
            super(loaderRetriever);
        }

        @Override
        final synchronized void init(org.omg.CORBA.ORB orb, ClassLoader cl, Object[] copyArray, Object[] holders) {
            com.ibm.rmi.corba.ORB ibmOrb = (com.ibm.rmi.corba.ORB) orb;
            // The colocated stream gets this copier as observer, and the ORB's pool supplies the
            // worker thread.
            super.init(orb, cl, copyArray, holders, ibmOrb.create_colocated_outputstream(this, cl),
                    ibmOrb.getColocatedThreadPool());
        }

        @Override
        public final synchronized Object getCopy() throws Exception {
            return (super.getCopy());
        }

        @Override
        protected final synchronized Object[] getCopyArray() {
            return (super.getCopyArray());
        }

        @Override
        public final synchronized OutputStream getOutputStream() {
            return (super.getOutputStream());
        }

        @Override
        protected final synchronized void waitUntilComplete() {
            // Waits until setCompleted clears the flag; interrupts are ignored and the loop keeps
            // waiting.
            while (isIncomplete())
                try {
                    wait();
                } catch (InterruptedException e) {
                }
        }

        @Override
        protected final synchronized Object[] getHolders() {
            return (super.getHolders());
        }

        @Override
        protected final synchronized void setCompleted() {
            super.setCompleted();
            // Wakes a caller blocked in waitUntilComplete once the array has been filled or an
            // exception stored.
            notify();
        }

        @Override
        protected final synchronized ClassLoader getClassLoader() {
            return (super.getClassLoader());
        }

        @Override
        protected final synchronized void setException(Exception exception) {
            super.setException(exception);
        }

        @Override
        protected final synchronized Exception getException() {
            return (super.getException());
        }

        @Override
        protected final synchronized boolean workToDo() {
            return (super.workToDo());
        }

        @Override
        protected final synchronized org.omg.CORBA.ORB getOrb() {
            return (super.getOrb());
        }
    }
}
