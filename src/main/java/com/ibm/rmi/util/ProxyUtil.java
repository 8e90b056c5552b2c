package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.UtilDelegateImpl;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ObjectCopier;
import com.ibm.rmi.iiop.ObjectCopierFactory;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.PortableServer.Servant;

/**
 * Contains static methods used by InvocationHandlers and other code for implementing dynamic proxies. 
 */
public final class ProxyUtil {

  private static final String CLASS = ProxyUtil.class.getName();

  private static final Class[] STRING_ARG_SPEC = new Class[] {String.class};

  /**
   * Built once under privilege and shared by every copier made in this class.
   */
  private static final LoaderRetriever loaderRetriever = 
    ((LoaderRetrieverFactory)AccessController.doPrivileged(LoaderRetrieverFactory.ACCESS_ACTION)).create(ProxyUtil.class);

  /** Copy or autoconnect the objects array.
   * @param objs Objects to copy or connect.  Elements may be null.
   * @param orb ORB used to obtain new copies.
   * @param serializationLoader Class loader used for (de)serialization
   * @param paramClasses Classes for corresponding elements in objs, or null
   * @param oldObjs Previous value of the objs array, 1-1 relationship with objs array.
   * @return copy or connected value of the objs array.
   * @throws RemoteException if a copy or connect fails.
   */
  public static Object[] copyObjects(Object[] objs, final ORB orb, ClassLoader serializationLoader, final Class[] paramClasses, Object[] oldObjs)
    throws RemoteException {
    Trc.begin(CLASS, "copyObjects:110");
    
    // A null array is returned as it is; an empty array goes through the loop and comes back
    // unchanged.
    if (null == objs) {
      return objs;
    }

    {
      // copy into a plain Object[] when the array has a narrower component type
      if (Object.class != objs.getClass().getComponentType()) {
        // Results of other types are stored back into the array below, which would raise
        // ArrayStoreException in a narrower array such as String[]. A copy to Object[] avoids this
        // and leaves the caller's array untouched.
        Object[] myobjs = objs;
        objs = new Object[myobjs.length];
        System.arraycopy(myobjs, 0, objs, 0, objs.length);
      }
    }

    // only instantiate one of these (if necessary), 
    // and use it for all objects in the array
    ObjectCopier copier     = null;
    OutputStream stream     = null;

    boolean hasStrings = false;

    try {
      for (int ii = 0; ii < objs.length; ii++) {
        Object value = objs[ii];

        // paramClasses may be null or shorter than objs; missing entries count as an unknown
        // class.
        Class paramClass = (null == paramClasses || ii >= paramClasses.length) ? null : paramClasses[ii];
        if (null == value) {
          continue;
        }
        else if (value instanceof UnknownException) { // check class
          // Rebuilt around the same original exception so the caller gets a new wrapper object.
          objs[ii] = new UnknownException(((UnknownException) value).originalEx);
        }
        else if (value instanceof SystemException) { // check class
          try {
            SystemException se     = (SystemException) value;
            // Copied by reflection through the subclass's String constructor, keeping minor code,
            // completion status and cause. A subclass without that constructor ends in
            // UnexpectedException.
            SystemException seCopy = (SystemException) se.getClass().getConstructor(STRING_ARG_SPEC).newInstance(se.getMessage());
            seCopy.minor     = se.minor;
            seCopy.completed = se.completed; 
            seCopy.initCause(se.getCause());
            
            objs[ii] = seCopy;
          }
          catch (Exception e) {
            Trc.ffdc(e, CLASS, "copyObjects:157");
            throw new UnexpectedException(objs.toString());
          }
        }
        else if (value instanceof Remote) { // check class
          // handles IS-A RemoteStub logic and copyObject
          objs[ii] = Utility.autoConnect(value, orb, serializationLoader, paramClass, true);
        }
        else if (value instanceof String) { // don't copy strings right now
          // Strings are written only after all other values, so they go into the same stream once
          // the copier exists. If no other value needs the stream they stay shared as they are.
          hasStrings = true;
        }
        else if (value instanceof org.omg.CORBA.Object) {
          // With no serialization loader a CORBA object is passed by reference unchanged.
          if ((null != serializationLoader)) {
            objs[ii] = copyCORBAObject(value, orb, serializationLoader, paramClass);
          }
        }
        else if ((null != serializationLoader) || !doPassByReference(value, orb)) { // normal objects

          // A single copier and stream serve the whole array, so references shared between
          // elements stay shared in the copies.
          if (null == copier) {
            // first time through, instantiate a ObjectCopier and get an OutputStream
            copier = ObjectCopierFactory.create(orb, serializationLoader, loaderRetriever, objs, oldObjs);
            stream = copier.getOutputStream();
          }

          // Non-Serializable values are expected to be Streamable holders; a holder whose value
          // field is null is not written.
          if (value instanceof Serializable) { // check class
            stream.write_value((Serializable) value);
          }
          else if (hasNonNullValue(value)) { // check class
            ((Streamable) value)._write(stream);
          }

        }
      } // for

      if (null != stream) {
        if (hasStrings) { // now do copies of strings
          for (int ii = 0; ii < objs.length; ii++) {
            if (objs[ii] instanceof String) {
              stream.write_value((String) objs[ii]);
            }
          }
        }

        // do the copy
        stream.close();
        // The copied values reach objs through the copier that was given the array, so the array
        // is complete only after this wait.
        copier.waitForCompletion();
      } // if copy done
    }
    catch (SystemException s) {
      Trc.ffdc(s, CLASS, "copyObjects:205");
      throw Util.mapSystemException(s);
    }
    catch (Exception e) {
      Trc.ffdc(e, CLASS, "copyObjects:208");
      // Any other failure, including a reflection error in hasNonNullValue, is reported as a
      // MarshalException.
      throw new MarshalException("Exception occurred in server thread", new NotSerializableException());
    }

    return objs;
  }

  /** Copy or autoconnect a single object
   * @param value Object to copy to connect. Null allowed.
   * @param orb ORB used to obtain new copies.
   * @param serializationLoader Class loader used for (de)serialization
   * @param paramClass Class of the value, or null
   * @return copy or connected value of value
   * @throws RemoteException if a copy or connect fails.
   */
  public static Object copyObject(Object value, final ORB orb, ClassLoader serializationLoader, Class paramClass)
    throws RemoteException {
    Trc.begin(CLASS, "copyObject:226");
    if (null == value) {
      return value;
    }

    // Short-circuit for common types
    Class valueClass = value.getClass();
    // Exact class checks: these types are immutable and are shared without copying.
    if ((String.class == valueClass)
      || (Boolean.class == valueClass)
      || (Byte.class == valueClass)
      || (Character.class == valueClass)
      || (Short.class == valueClass)
      || (Integer.class == valueClass)
      || (Long.class == valueClass)
      || (Float.class == valueClass)
      || (Double.class == valueClass)) {
      return value;
    }
    else if (value instanceof UnknownException) { // check class
      return new UnknownException(((UnknownException) value).originalEx);
    }
    else if (value instanceof SystemException) { // check class
      try {
        SystemException se     = (SystemException) value;
        SystemException seCopy = (SystemException) se.getClass().getConstructor(STRING_ARG_SPEC).newInstance(se.getMessage());
        seCopy.minor     = se.minor;
        seCopy.completed = se.completed; 
        seCopy.initCause(se.getCause());
        
        return seCopy;
      }
      catch (Exception e) {
        Trc.ffdc(e, CLASS, "copyObject:262");
        throw new UnexpectedException(value.toString());
      }
    }

    try {
      if (value instanceof Remote) { // check class
        // handles IS-A RemoteStub logic and copyObject
        return Utility.autoConnect(value, orb, serializationLoader, paramClass, true);
      }
      else if (value instanceof org.omg.CORBA.Object) {
        if ((null != serializationLoader)) {
          value = copyCORBAObject(value, orb, serializationLoader, paramClass);
        }
        return value;
      }
      else if ((null != serializationLoader) || !doPassByReference(value, orb)) { // normal objects

        // If it is an Array of primitives use clone
        // If it is an Array of Strings or primitive wrappers, clone it as well
        Class clazz = valueClass.getComponentType();
        // Arrays of primitives or immutable wrappers only need a shallow clone, which is cheaper
        // than a stream copy.
        if (null != clazz) {
          if (clazz.isPrimitive()) {
            if (boolean.class == clazz) {
              return ((boolean[]) value).clone();
            }
            else if (byte.class == clazz) {
              return ((byte[]) value).clone();
            }
            else if (char.class == clazz) {
              return ((char[]) value).clone();
            }
            else if (short.class == clazz) {
              return ((short[]) value).clone();
            }
            else if (int.class == clazz) {
              return ((int[]) value).clone();
            }
            else if (long.class == clazz) {
              return ((long[]) value).clone();
            }
            else if (float.class == clazz) {
              return ((float[]) value).clone();
            }
            else if (double.class == clazz) {
              return ((double[]) value).clone();
            }
          }
          if ((String.class == clazz)
            || (Boolean.class == clazz)
            || (Byte.class == clazz)
            || (Character.class == clazz)
            || (Short.class == clazz)
            || (Integer.class == clazz)
            || (Long.class == clazz)
            || (Float.class == clazz)
            || (Double.class == clazz)) {
            return ((Object[]) value).clone();
          }
        }

        ObjectCopier copier     = null;
        OutputStream stream     = null;
        Object streamable = null;

        if (value instanceof Serializable) { // check class
          copier = ObjectCopierFactory.create(orb, serializationLoader, loaderRetriever);
          stream = copier.getOutputStream();
          stream.write_value((Serializable) value);
        }
        else { // otherwise expected to be Streamable
          Class clazz2 = ((Streamable) value).getClass();
          // if there is a loader, the clazz must be loaded via it
          if (null != serializationLoader) {
            // The holder class is resolved again through the target loader so the empty instance
            // belongs to the receiver's class space.
            clazz2 = Class.forName(clazz2.getName(), false, serializationLoader);
          }
          streamable = clazz2.newInstance();
          
          // A holder whose value is null is returned as the new empty instance without going
          // through a stream.
          if (hasNonNullValue(value)) {
            copier = ObjectCopierFactory.create(orb, serializationLoader, loaderRetriever, streamable);
            stream = copier.getOutputStream();
            ((Streamable) value)._write(stream);
          }          
        }

        // do the copy if necessary
        if (null != stream) {
          stream.close();
          streamable = copier.getCopy();
        }
        return streamable;
      }
    }
    catch (SystemException s) {
      Trc.ffdc(s, CLASS, "copyObject:360");
      throw Util.mapSystemException(s);
    }
    catch (Exception e) {
      Trc.ffdc(e, CLASS, "copyObject:363");
      throw new MarshalException("Exception occurred in server thread", new NotSerializableException());
    }
    // Reached when no loader is given and the value is passed by reference; the original object is
    // returned.
    return value;
  }

  /** Does the value of the sole public field in the object represent a non-null value?
   *
   * @param obj Streamable object presumably with a public value field to check for null.
   * @return true iff the object has a value field whose value is non-null
   */
  static private boolean hasNonNullValue(final Object obj)
    throws Exception {

    // The field is read reflectively under privilege. A class without a public value field throws
    // NoSuchFieldException, which callers turn into MarshalException.
    return null != AccessController.doPrivileged(new PrivilegedExceptionAction() {
      public Object run()
        throws Exception {
        return obj.getClass().getField("value").get(obj);
      }
    });
  }

  static private boolean doPassByReference(Object obj, org.omg.CORBA.ORB orb) {
    return UtilDelegateImpl.doPassByReference(obj, orb);
  }

  static private Object copyStubObject(Object orig, ClassLoader serializationLoader, Class paramClass)
    throws Exception {
    Object newobj = null;

    if (orig instanceof DynamicStub) {
      // For a dynamic stub, a proxy stub is tried first, built without the flag that other Remote
      // stubs use on their first try.
      newobj = Utility.loadProxyStub(((DynamicStub)orig).getStub(), paramClass, serializationLoader, false);
      if (newobj != null) {
        return newobj;
      }
    }
    else {
      ObjectImpl orig_oi = (ObjectImpl) orig;

      if (orig instanceof Remote) {
        newobj = Utility.loadProxyStub(orig_oi, paramClass, serializationLoader, true);
        if (newobj != null) {
          return newobj;
        }
      }

      // use the returned loader to create new stub
      try {
        // A stub of the same class name loaded through the target loader; failing that, the name
        // derived from paramClass's repository id is tried.
        newobj = Class.forName( orig.getClass().getName(), false, serializationLoader).newInstance();
      }
      catch (ClassNotFoundException ex) {
        try {
          newobj = Class.forName(
            Utility.stubNameFromRepID(RepositoryId.createForAnyType(paramClass)),
            false, serializationLoader).newInstance();
        }
        catch (ClassNotFoundException e) {
          // fall through to the proxy stub attempt below
        }
      }
      if (newobj != null) {
        try {
          // The new stub shares the original delegate, so both refer to the same remote object.
          Delegate delegate = orig_oi._get_delegate();
          Utility.checkNotDisconnectedDelegate("ProxyUtil.copyStubObject", delegate);
          ((ObjectImpl) newobj)._set_delegate(delegate);
        }
        catch( BAD_OPERATION e ) {
          // A disconnected original still returns the new stub, without a delegate.
          Trc.warn(e, CLASS, "copyStubObject:446");
          // (orig is not connected) => don't make duplicate
        }
        return newobj;
      }
      else { // newobj == null;
        if (orig instanceof Remote) {
          newobj = Utility.loadProxyStub(orig_oi, paramClass, serializationLoader, false);
          if (newobj != null) {
            return newobj;
          }
        }
      }
    }
    // Reached only when every way of making a stub has failed.
    throw new java.lang.ClassNotFoundException("Can't create copy stub for " + paramClass);
  }

  static private Object copyCORBAObject(Object value, org.omg.CORBA.ORB orb, ClassLoader serializationLoader, Class paramClass)
    throws Exception {
    if ((value instanceof InvokeHandler)
      || (value instanceof DynamicImplementation)
      || (value instanceof Servant)
    	) { // Impl object
      try {
        Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl) value)._get_delegate();
        Utility.checkNotDisconnectedDelegate("ProxyUtil.copyCORBAObject", delegate);
      }
      catch( BAD_OPERATION e ) {
        Trc.info(e, CLASS, "copyCORBAObject:482");
        // is not connected, connect it
        if( orb instanceof com.ibm.rmi.corba.ORB ) {
          ((com.ibm.rmi.corba.ORB)orb).internalConnect((org.omg.CORBA.Object) value);
        }
        else {  
          orb.connect((org.omg.CORBA.Object) value);
        } 
      }
      // load a stub for the impl object
      value = Utility.loadStub((org.omg.CORBA.Object) value, paramClass, serializationLoader, /*codeBase*/null, true);
    }
    else { // can't pass pure CORBA stubs as copies
      value = copyStubObject(value, serializationLoader, paramClass);
    }

    if (null == value) {
      throw new java.lang.ClassNotFoundException("Can't load stub for " + paramClass);
    }

    return value;
  }

  static public Object invokeWithPrivilege(final ORB orb, final Method method, final Object[] fArgs, final Object servant)
    throws Throwable {
    // Reflection failures are passed to the caller: the target's own exception is unwrapped from
    // InvocationTargetException.
    final boolean isAccessible = method.isAccessible();
    if (!isAccessible && Trc.enabled()) {
      Trc.info(method.getDeclaringClass().getName() + "." + method.getName() + " is not accessible", CLASS, "invokeWithPrivilege:521");
    }

    try {
      return AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run()
          throws Exception {
          if (!isAccessible) {
            method.setAccessible(true);
          }
          return method.invoke(servant, fArgs);
        }
      });
    }
    catch (PrivilegedActionException e) {
      Throwable cause = e.getException();
      if (cause instanceof InvocationTargetException) {
        cause = ((InvocationTargetException) cause).getTargetException();
      }
      throw cause;
    }
  }

  static public Object invokeWithClassLoaders(final ORB orb, final Method method, Object[] args, final Object servant, final Object receiver)
    throws Throwable {
    final ClassLoader receiverLoader = receiver.getClass().getClassLoader();
    final ClassLoader servantLoader = servant.getClass().getClassLoader();

    try {
      final Method fMethod;
      final Object[] fArgs;
      boolean hasStreamableArgs = false;
      
      final String      name           = method.getName();
      final Class fromSigMethodParms[] = method.getParameterTypes();
      final Class fromSigMethodReturn  = method.getReturnType();
      
      // Map the signature of the method and parameters using the servant loader.
      final Class fromSigParms[] = (fromSigMethodParms == null ? null : new Class[fromSigMethodParms.length]);
      if (fromSigMethodParms != null) {
        for (int ii = 0; ii < fromSigMethodParms.length; ii++) {
      	  // get component type if it is an array
          Class type = fromSigMethodParms[ii].isArray() ? fromSigMethodParms[ii].getComponentType() : fromSigMethodParms[ii];
          
          // primitive types (and arrays of them) are used as they are
          fromSigParms[ii] = (!type.isPrimitive()) 
            ? Class.forName(fromSigMethodParms[ii].getName(), false, servantLoader)
            : fromSigMethodParms[ii];

          // Streamable parameters are holders whose contents the servant may change, so they must
          // be copied back afterwards.
          if (Streamable.class.isAssignableFrom(type)) {
            hasStreamableArgs = true;
          }
        }
      }

      fMethod = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run()
          throws Exception {
          Method result = servant.getClass().getMethod(name, fromSigParms);
          result.setAccessible(true);
          return result;
        }
      });

      // copy the arguments into the servant class loader
      Object[] tmpArgs = args;
      if (hasStreamableArgs) {
        // create a new array to avoid side-effecting the original args
        tmpArgs = new Object[args.length];
        System.arraycopy(args, 0, tmpArgs, 0, args.length);
      }
      fArgs = copyObjects(tmpArgs, orb, servantLoader, fromSigParms, null);

      // invoke the method on the servant
      Object result = null;
      try {
        result = AccessController.doPrivileged(new PrivilegedExceptionAction() {
          public Object run()
            throws Exception {
            return fMethod.invoke(servant, fArgs);
          }
        });
      }
      catch (PrivilegedActionException e) {
        Throwable cause = e.getException();
        if (cause instanceof InvocationTargetException) {
          cause = ((InvocationTargetException) cause).getTargetException();
        }
        throw cause;
      }
      
      // copy all Streamables and the result into caller (receiver) class loader 
      if (hasStreamableArgs) {
        // The last slot holds the result so holders and result are copied back in a single stream.
        // Non-holder slots are null and are skipped.
        Object[] tmpstuff = new Object[args.length + 1];
        for (int ii = 0; ii < args.length; ii++) {
          if (args[ii] instanceof Streamable) {
            tmpstuff[ii] = tmpArgs[ii];
          }
          else {
            tmpstuff[ii] = null;
          }
        }
        tmpstuff[args.length] = result;
        
        // args is passed as the old values so the copier can relate each copy to the caller's
        // original holder.
        Object[] newstuff = copyObjects(tmpstuff, orb, receiverLoader, fromSigMethodParms, args);
        //
        // Replace the contents of the appropriate elements in the original 
        // args array with the contents of the elements in the new array.
        // We may have holders in the parameters.
        //
        
        for (int ii = 0; ii < args.length; ii++) {
          // Only holder slots are replaced; other arguments keep the caller's objects.
          if (newstuff[ii] != null) {
            args[ii] = newstuff[ii];
          }
        }
        return newstuff[args.length]; // update the RMI invoke() result

      }
      return copyObject(result, orb, receiverLoader, fromSigMethodReturn);
    }
    catch (Throwable e) {
      // copy the throwable into the caller (receiver) class loader
      throw (Throwable) copyObject(e, orb, receiverLoader, null);
    }
  }
}
