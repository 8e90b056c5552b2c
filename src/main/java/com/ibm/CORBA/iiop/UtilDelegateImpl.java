package com.ibm.CORBA.iiop;

import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.server.RMIClassLoader;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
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
        if (ex instanceof UnknownException) {
            Throwable orig = ((UnknownException) ex).originalEx;
            if (orig instanceof Error) {
                return new ServerError("Error occurred in server thread", (Error) orig);
            } else if (orig instanceof RemoteException) {
                return new ServerException("RemoteException occurred in server thread",
                                           (Exception) orig);
            } else if (orig instanceof RuntimeException) {
                throw (RuntimeException) orig;
            }
        }

        String name = ex.getClass().getName();
        String status = ex.completed == CompletionStatus.COMPLETED_YES ? "Yes"
                      : ex.completed == CompletionStatus.COMPLETED_NO ? "No" : "Maybe";
        String message = "CORBA " + name.substring(name.lastIndexOf('.') + 1) + " "
                         + ex.minor + " " + status;

        RemoteException result;
        if (ex instanceof COMM_FAILURE || ex instanceof MARSHAL || ex instanceof BAD_PARAM) {
            result = new MarshalException(message);
        } else if (ex instanceof OBJECT_NOT_EXIST || ex instanceof INV_OBJREF) {
            result = new NoSuchObjectException(message);
        } else if (ex instanceof NO_PERMISSION) {
            result = new AccessException(message);
        } else {
            result = new RemoteException(message);
        }
        result.detail = ex;
        return result;
    }

    /**
     * Loads a class through the given loader, then the thread's context
     * class loader, then the remote codebase.
     */
    public Class loadClass(String className, String remoteCodebase, ClassLoader loader)
        throws ClassNotFoundException {
        if (loader != null) {
            try {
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
                throw new ClassNotFoundException(className, e);
            }
        }
        return Class.forName(className);
    }

    /**
     * @return true if a local call may pass the object by reference rather
     *         than a copy: when the ORB was told to make no local copies
     *         (com.ibm.CORBA.iiop.noLocalCopies)
     */
    public static boolean doPassByReference(Object obj, org.omg.CORBA.ORB orb) {
        return orb instanceof com.ibm.rmi.corba.ORB && ((com.ibm.rmi.corba.ORB) orb).noLocalCopies();
    }

    // filled by: RMI-IIOP support: UtilDelegateImpl, stubs and ties, the CodeBase servant
    public void writeAny(OutputStream out, Object obj) { throw new NO_IMPLEMENT(); }
    public Object readAny(InputStream in) { throw new NO_IMPLEMENT(); }
    public void writeRemoteObject(OutputStream out, Object obj) { throw new NO_IMPLEMENT(); }
    public void writeAbstractObject(OutputStream out, Object obj) { throw new NO_IMPLEMENT(); }
    public void registerTarget(Tie tie, Remote target) { throw new NO_IMPLEMENT(); }
    public void unexportObject(Remote target) throws NoSuchObjectException { throw new NO_IMPLEMENT(); }
    public Tie getTie(Remote target) { throw new NO_IMPLEMENT(); }
    public ValueHandler createValueHandler() { throw new NO_IMPLEMENT(); }
    public String getCodebase(Class clz) { throw new NO_IMPLEMENT(); }
    public boolean isLocal(Stub stub) throws RemoteException { throw new NO_IMPLEMENT(); }
    public RemoteException wrapException(Throwable orig) { throw new NO_IMPLEMENT(); }
    public Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException { throw new NO_IMPLEMENT(); }
    public Object[] copyObjects(Object[] obj, org.omg.CORBA.ORB orb) throws RemoteException { throw new NO_IMPLEMENT(); }
}
