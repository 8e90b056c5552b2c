package com.ibm.rmi.util;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Helpers for stubs, ties and value factories.
 */
public final class Utility {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public static ValueFactory getFactory(Class clz, String codebase, org.omg.CORBA.ORB orb, String repositoryId) { throw new NO_IMPLEMENT(); }

    // filled by: RMI-IIOP support: UtilDelegateImpl, stubs and ties, the CodeBase servant
    public static Object autoConnect(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader, Class type, boolean copy) { throw new NO_IMPLEMENT(); }
    public static void checkNotDisconnectedDelegate(String where, Delegate delegate) { throw new NO_IMPLEMENT(); }
    public static Object loadProxyStub(ObjectImpl stub, Class type, ClassLoader loader, boolean first) { throw new NO_IMPLEMENT(); }
    public static Object loadStub(org.omg.CORBA.Object obj, Class type, ClassLoader loader, String codebase, boolean connect) { throw new NO_IMPLEMENT(); }
    public static void purgeStubForTie(org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT(); }
    public static String stubNameFromRepID(String repositoryId) { throw new NO_IMPLEMENT(); }
}
