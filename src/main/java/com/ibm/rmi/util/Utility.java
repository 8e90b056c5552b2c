package com.ibm.rmi.util;

import com.ibm.rmi.corba.DisconnectedDelegate;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Helpers for stubs, ties and value factories.
 */
public final class Utility {

    /** The stubs made for Ties, by Tie. */
    private static final Map<Tie, Object> tieStubs =
        Collections.synchronizedMap(new WeakHashMap<Tie, Object>());

    /**
     * Forgets the stub made for a Tie that is disconnected.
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
        // For example, value class a.B gives a.BDefaultFactory; with no class, className derives
        // the name from the repository id.
        String name = (clz != null ? clz.getName() : className(repositoryId)) + "DefaultFactory";
        try {
            // The context loader finds factories in application code; without one, Class.forName
            // uses the loader of this class.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class factory = loader == null ? Class.forName(name) : Class.forName(name, true, loader);
            return (ValueFactory) factory.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Every failure, from a missing class to one that is not a ValueFactory, becomes this
            // same MARSHAL.
            throw new MARSHAL("No value factory " + name + " for " + repositoryId + ": " + e,
                              1229124876, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * @return the Java class name of an RMI: or IDL: repository id; the
     *         prefix of an IDL id, such as omg.org, is reversed
     */
    public static String className(String repositoryId) {
        // The name runs from after the four-character prefix to the next colon; an id with no
        // colon there throws StringIndexOutOfBoundsException.
        String name = repositoryId.substring(4, repositoryId.indexOf(':', 4));
        if (repositoryId.startsWith("IDL:")) {
            String[] parts = name.split("/");
            // Only a dotted first segment is reversed: omg.org/CORBA/WStringValue becomes
            // org.omg.CORBA.WStringValue, and test/Echo becomes test.Echo.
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

    /**
     * @return the Tie the stub was made for, or null
     */
    public static Tie tieForStub(Object stub) {
        synchronized (tieStubs) {
            for (Map.Entry<Tie, Object> e : tieStubs.entrySet()) {
                // Identity comparison: only the stub object actually stored matches.
                if (e.getValue() == stub) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Gives a Remote object as the ORB passes it: a stub is connected to
     * the ORB, and copied into the class loader if asked; an object
     * registered with Util.registerTarget is replaced by a stub of its Tie,
     * connected to the ORB.
     *
     * @throws NoSuchObjectException if the object is neither
     */
    public static Object autoConnect(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader, Class type,
                                     boolean copy) throws RemoteException {
        if (obj instanceof Stub) {
            Stub stub = (Stub) obj;
            stub.connect(orb);
            if (copy && loader != null && stub.getClass().getClassLoader() != loader) {
                try {
                    // The copy is the same-named stub class loaded through the given loader. It
                    // shares the connected stub's delegate, so both reach one remote object.
                    Object other = Class.forName(stub.getClass().getName(), false, loader)
                        .getDeclaredConstructor().newInstance();
                    ((ObjectImpl) other)._set_delegate(stub._get_delegate());
                    return other;
                } catch (ReflectiveOperationException e) {
                    throw new RemoteException("Cannot copy the stub " + stub.getClass().getName(), e);
                }
            }
            return stub;
        }
        // Anything that is not a Stub must be a Remote, or this cast throws ClassCastException.
        Tie tie = javax.rmi.CORBA.Util.getTie((Remote) obj);
        if (tie == null) {
            throw new NoSuchObjectException(obj.getClass().getName() + " is not exported");
        }
        synchronized (tieStubs) {
            Object stub = tieStubs.get(tie);
            // When the cached stub comes from a different loader, a new stub is made and returned,
            // but putIfAbsent leaves the cached one in the map.
            if (stub == null || (loader != null && stub.getClass().getClassLoader() != loader)) {
                // Attaching the Tie to the ORB gives thisObject a delegate for the new stub to
                // share.
                tie.orb(orb);
                stub = loadStub(tie.thisObject(), type, loader, null, true);
                if (stub == null) {
                    throw new NoSuchObjectException("No stub for " + obj.getClass().getName());
                }
                tieStubs.putIfAbsent(tie, stub);
            }
            return stub;
        }
    }

    /**
     * @throws BAD_OPERATION if the delegate is that of a disconnected object
     */
    public static void checkNotDisconnectedDelegate(String where, Delegate delegate) {
        if (delegate instanceof DisconnectedDelegate) {
            throw new BAD_OPERATION(where + ": the object is disconnected", 1229126554,
                                    CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Plain stand-in: there is no generator of dynamic proxy stubs, so none
     * is found.
     *
     * @return null
     */
    public static Object loadProxyStub(ObjectImpl stub, Class type, ClassLoader loader, boolean first) {
        return null;
    }

    /**
     * Makes a stub for the object: the class stubNameFromRepID names for the
     * repository id of the type, or else the object's first id, loaded
     * through the loader, with the object's delegate.
     *
     * @param proxyFallback whether to try a proxy stub when there is no
     *        stub class
     * @return the stub, or null if there is none
     */
    public static Object loadStub(org.omg.CORBA.Object obj, Class type, ClassLoader loader,
                                  String codebase, boolean proxyFallback) {
        ObjectImpl impl = (ObjectImpl) obj;
        String id = type != null ? RepositoryId.createForAnyType(type) : impl._ids()[0];
        try {
            ObjectImpl stub = (ObjectImpl) javax.rmi.CORBA.Util
                .loadClass(stubNameFromRepID(id), codebase, loader).getDeclaredConstructor().newInstance();
            stub._set_delegate(impl._get_delegate());
            return stub;
        } catch (ReflectiveOperationException e) {
            // Only reflective failures lead to the fallback; a class that is not an ObjectImpl
            // throws ClassCastException instead.
            return proxyFallback ? loadProxyStub(impl, type, loader, true) : null;
        }
    }

    /**
     * @return the stub class name of a repository id: _X_Stub for RMI:...X
     *         and _XStub for IDL:...X
     */
    public static String stubNameFromRepID(String repositoryId) {
        String name = className(repositoryId);
        // dot is 0 for a name with no package. RMI:a.b.Foo:0000000000000000 gives a.b._Foo_Stub,
        // and IDL:test/Echo:1.0 gives test._EchoStub.
        int dot = name.lastIndexOf('.') + 1;
        return name.substring(0, dot) + "_" + name.substring(dot)
               + (repositoryId.startsWith("RMI:") ? "_Stub" : "Stub");
    }
}
