package com.ibm.CORBA.iiop;

import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.rmi.server.RMIClassLoader;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

/**
 * The ORB's javax.rmi.CORBA.Util delegate, named by the system property
 * javax.rmi.CORBA.UtilClass.
 */
public class UtilDelegateImpl implements UtilDelegate {

    /**
     * Maps a CORBA system exception to the RemoteException that the
     * RMI-IIOP mapping names for it. The original of an UnknownException is
     * unwrapped: an Error comes back in a ServerError, a RemoteException in
     * a ServerException, and a RuntimeException is thrown as it is.
     */
    public RemoteException mapSystemException(SystemException ex) {
        // Only the original of an UnknownException is examined; an original of any other kind
        // falls through and is mapped like any system exception.
        if (ex instanceof UnknownException) {
            Throwable orig = ((UnknownException) ex).originalEx;
            if (orig instanceof Error) {
                return new ServerError("Error occurred in server thread", (Error) orig);
            } else if (orig instanceof RemoteException) {
                return new ServerException("RemoteException occurred in server thread",
                                           (Exception) orig);
            } else if (orig instanceof RuntimeException) {
                // Rethrown rather than returned, so the caller sees the RuntimeException
                // unwrapped.
                throw (RuntimeException) orig;
            }
        }

        String name = ex.getClass().getName();
        // COMPLETED_YES gives Yes, COMPLETED_NO gives No, and any other status gives Maybe.
        String status = ex.completed == CompletionStatus.COMPLETED_YES ? "Yes"
                      : ex.completed == CompletionStatus.COMPLETED_NO ? "No" : "Maybe";
        // Uses the simple class name; for example, OBJECT_NOT_EXIST with minor 5 and COMPLETED_NO
        // gives "CORBA OBJECT_NOT_EXIST 5 No".
        String message = "CORBA " + name.substring(name.lastIndexOf('.') + 1) + " "
                         + ex.minor + " " + status;

        RemoteException result;
        // The first matching branch wins; a kind not listed here becomes a plain RemoteException.
        if (ex instanceof COMM_FAILURE || ex instanceof MARSHAL || ex instanceof BAD_PARAM) {
            result = new MarshalException(message);
        } else if (ex instanceof OBJECT_NOT_EXIST || ex instanceof INV_OBJREF) {
            result = new NoSuchObjectException(message);
        } else if (ex instanceof NO_PERMISSION) {
            result = new AccessException(message);
        } else {
            result = new RemoteException(message);
        }
        // Keeps the system exception as detail, so its minor code and completion status stay
        // reachable.
        result.detail = ex;
        return result;
    }

    /**
     * Loads a class through the given loader, then the thread's context
     * class loader, then the remote codebase.
     */
    public Class loadClass(String className, String remoteCodebase, ClassLoader loader)
        throws ClassNotFoundException {
        // Each failed loader falls through to the next, and a null loader or null context loader
        // is skipped.
        if (loader != null) {
            try {
                // initialize is false, so the class is loaded but its static initializers do not
                // run yet.
                return Class.forName(className, false, loader);
            } catch (ClassNotFoundException e) {
                // try the next loader
            }
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, false, context);
            } catch (ClassNotFoundException e) {
                // try the codebase
            }
        }
        if (remoteCodebase != null) {
            try {
                return RMIClassLoader.loadClass(remoteCodebase, className);
            } catch (java.net.MalformedURLException e) {
                // A malformed codebase ends the search; a class missing from a valid codebase
                // makes RMIClassLoader throw ClassNotFoundException itself.
                throw new ClassNotFoundException(className, e);
            }
        }
        // Reached only without a codebase: this class's own loader is the last try, and its
        // ClassNotFoundException goes to the caller.
        return Class.forName(className);
    }

    /**
     * @return true if a local call may pass the object by reference rather
     *         than a copy: when the ORB was told to make no local copies
     *         (com.ibm.CORBA.iiop.noLocalCopies)
     */
    public static boolean doPassByReference(Object obj, org.omg.CORBA.ORB orb) {
        // An ORB that is not a com.ibm.rmi.corba.ORB always gets false, so its local calls copy.
        return orb instanceof com.ibm.rmi.corba.ORB && ((com.ibm.rmi.corba.ORB) orb).noLocalCopies();
    }

    /** The Ties of the objects registered, by object. */
    private static final Map<Remote, Tie> ties = new IdentityHashMap<Remote, Tie>();

    /**
     * Wraps an exception of a server as the RMI-IIOP mapping says: an Error
     * in a ServerError, a RemoteException in a ServerException, a system
     * exception as mapSystemException gives it; a RuntimeException is
     * thrown as it is, any other exception is unexpected.
     */
    public RemoteException wrapException(Throwable orig) {
        // Tested first because SystemException is a RuntimeException and would otherwise be
        // rethrown.
        if (orig instanceof SystemException) {
            return mapSystemException((SystemException) orig);
        } else if (orig instanceof Error) {
            return new ServerError("Error occurred in server thread", (Error) orig);
        } else if (orig instanceof RemoteException) {
            return new ServerException("RemoteException occurred in server thread", (Exception) orig);
        } else if (orig instanceof RuntimeException) {
            throw (RuntimeException) orig;
        }
        // Reached only for a checked Exception that is not a RemoteException.
        return new UnexpectedException(orig.toString(), (Exception) orig);
    }

    /**
     * Writes the object as an any: a reference, a Remote object as its stub,
     * or a value.
     */
    public void writeAny(OutputStream out, Object obj) {
        org.omg.CORBA.ORB orb = out.orb();
        Any any = orb.create_any();
        // A Remote object is replaced by its stub on the stream's ORB, so it goes in as a
        // reference.
        if (obj instanceof Remote) {
            obj = stub((Remote) obj, orb);
        }
        if (obj instanceof org.omg.CORBA.Object) {
            any.insert_Object((org.omg.CORBA.Object) obj);
        } else {
            // Anything else must be Serializable, or this cast throws ClassCastException.
            any.insert_Value((Serializable) obj);
        }
        out.write_any(any);
    }

    /**
     * @return the reference or value of the any read
     */
    public Object readAny(InputStream in) {
        Any any = in.read_any();
        // Only tk_objref is read as a reference; every other kind is extracted as a value.
        return any.type().kind().value() == TCKind._tk_objref ? any.extract_Object() : any.extract_Value();
    }

    private static Object stub(Remote obj, org.omg.CORBA.ORB orb) {
        try {
            return Utility.autoConnect(obj, orb, null, null, false);
        } catch (RemoteException e) {
            // A failure to connect becomes MARSHAL with COMPLETED_NO, keeping the RemoteException
            // as its cause.
            MARSHAL m = new MARSHAL(e.toString(), 1229124877, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    public void writeRemoteObject(OutputStream out, Object obj) {
        // A Remote object is written as its stub; anything else must already be an
        // org.omg.CORBA.Object.
        out.write_Object((org.omg.CORBA.Object) (obj instanceof Remote ? stub((Remote) obj, out.orb()) : obj));
    }

    /**
     * The stream must be a CORBA_2_3 OutputStream; a Remote object is written as its stub.
     */
    public void writeAbstractObject(OutputStream out, Object obj) {
        ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(
            obj instanceof Remote ? stub((Remote) obj, out.orb()) : obj);
    }

    public void registerTarget(Tie tie, Remote target) {
        tie.setTarget(target);
        // Uses the same lock as getTie and unexportObject, because the IdentityHashMap is not
        // thread-safe by itself.
        synchronized (ties) {
            // Keyed by identity: registering the same target again replaces its Tie, while an
            // equal but distinct target keeps its own.
            ties.put(target, tie);
        }
    }

    public Tie getTie(Remote target) {
        synchronized (ties) {
            return ties.get(target);
        }
    }

    /**
     * Deactivates the object's Tie and forgets it.
     *
     * @throws NoSuchObjectException if the object is not registered
     */
    public void unexportObject(Remote target) throws NoSuchObjectException {
        Tie tie;
        synchronized (ties) {
            // The Tie is removed under the lock but deactivated outside it.
            tie = ties.remove(target);
        }
        if (tie == null) {
            throw new NoSuchObjectException(target.getClass().getName() + " is not exported");
        }
        tie.deactivate();
        // Forgets the stub kept for the Tie's object.
        Utility.purgeStubForTie(tie.thisObject());
    }

    public ValueHandler createValueHandler() {
        // Each call returns a new ValueHandler.
        return new ValueHandlerImpl();
    }

    /**
     * @return the codebase the class is annotated with
     */
    public String getCodebase(Class clz) {
        // RMIClassLoader returns null for a class that has no annotation.
        return RMIClassLoader.getClassAnnotation(clz);
    }

    /**
     * @return what the stub's delegate answers to is_local
     */
    public boolean isLocal(Stub stub) throws RemoteException {
        return stub._is_local();
    }

    public Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException {
        return ProxyUtil.copyObject(obj, orb, null, null);
    }

    public Object[] copyObjects(Object[] obj, org.omg.CORBA.ORB orb) throws RemoteException {
        return ProxyUtil.copyObjects(obj, orb, null, null, null);
    }
}
