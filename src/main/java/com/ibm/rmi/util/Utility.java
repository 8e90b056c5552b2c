package com.ibm.rmi.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Helpers for stubs, ties and value factories.
 */
public final class Utility {

    /** The stubs made for the targets of Ties, by Tie. */
    private static final Map<Tie, Object> tieStubs =
        Collections.synchronizedMap(new WeakHashMap<Tie, Object>());

    /**
     * Forgets the stub made for the target of a Tie that is disconnected.
     */
    public static void purgeStubForTie(org.omg.CORBA.Object obj) {
        if (obj instanceof Tie) {
            tieStubs.remove(obj);
        }
    }

    /**
     * Finds the default factory of a value class: the class
     * &lt;value class&gt;DefaultFactory.
     *
     * @param clz the value class, or null to take it from the repository id
     * @throws MARSHAL if there is no such factory
     */
    public static ValueFactory getFactory(Class clz, String codebase, org.omg.CORBA.ORB orb,
                                          String repositoryId) {
        String name = (clz != null ? clz.getName() : className(repositoryId)) + "DefaultFactory";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class factory = loader == null ? Class.forName(name) : Class.forName(name, true, loader);
            return (ValueFactory) factory.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new MARSHAL("No value factory " + name + " for " + repositoryId + ": " + e,
                              1229124876, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * @return the Java class name of an RMI: or IDL: repository id; the
     *         prefix of an IDL id, such as omg.org, is reversed
     */
    private static String className(String repositoryId) {
        String name = repositoryId.substring(4, repositoryId.indexOf(':', 4));
        if (repositoryId.startsWith("IDL:")) {
            String[] parts = name.split("/");
            if (parts[0].contains(".")) {
                String[] prefix = parts[0].split("\\.");
                StringBuilder reversed = new StringBuilder();
                for (int i = prefix.length - 1; i >= 0; i--) {
                    reversed.append(prefix[i]).append(i > 0 ? "." : "");
                }
                parts[0] = reversed.toString();
            }
            name = String.join(".", parts);
        }
        return name;
    }

    // filled by: RMI-IIOP support: UtilDelegateImpl, stubs and ties, the CodeBase servant
    public static Object autoConnect(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader, Class type, boolean copy) { throw new NO_IMPLEMENT(); }
    public static void checkNotDisconnectedDelegate(String where, Delegate delegate) { throw new NO_IMPLEMENT(); }
    public static Object loadProxyStub(ObjectImpl stub, Class type, ClassLoader loader, boolean first) { throw new NO_IMPLEMENT(); }
    public static Object loadStub(org.omg.CORBA.Object obj, Class type, ClassLoader loader, String codebase, boolean connect) { throw new NO_IMPLEMENT(); }
    public static String stubNameFromRepID(String repositoryId) { throw new NO_IMPLEMENT(); }
}
