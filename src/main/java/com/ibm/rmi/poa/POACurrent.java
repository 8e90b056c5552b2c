package com.ibm.rmi.poa;

import java.util.ArrayDeque;
import java.util.Deque;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * The ORB's POACurrent initial reference: the POA, object id and servant
 * of the request being dispatched on the current thread.
 */
public class POACurrent extends LocalObject implements Current {

    /** The requests being dispatched on each thread, innermost first. */
    private static final ThreadLocal<Deque<Object[]>> dispatches =
        ThreadLocal.withInitial(ArrayDeque::new);

    static void push(POAImpl poa, byte[] oid, Servant servant) {
        // Entries are [POA, object id, servant]; DelegateImpl and POAImpl read them by these
        // positions. A nested dispatch on the same thread covers the outer one until it is popped.
        dispatches.get().push(new Object[] { poa, oid, servant });
    }

    static void pop() {
        // Each push needs exactly one pop; ArrayDeque.pop on an empty deque throws
        // NoSuchElementException.
        dispatches.get().pop();
    }

    /**
     * @return the POA, object id and servant of the request, or null
     *         outside one
     */
    static Object[] current() {
        return dispatches.get().peek();
    }

    private static Object[] context() throws NoContext {
        Object[] c = current();
        if (c == null) {
            throw new NoContext();
        }
        return c;
    }

    public POA get_POA() throws NoContext {
        return (POA) context()[0];
    }

    public byte[] get_object_id() throws NoContext {
        // A copy, so callers cannot change the stored id.
        return ((byte[]) context()[1]).clone();
    }

    public Servant get_servant() throws NoContext {
        return (Servant) context()[2];
    }

    public org.omg.CORBA.Object get_reference() throws NoContext {
        Object[] c = context();
        try {
            return ((POA) c[0]).id_to_reference((byte[]) c[1]);
        } catch (ObjectNotActive | WrongPolicy e) {
            // A servant from a servant locator or default servant is not in the active object map,
            // so id_to_reference raises ObjectNotActive, reported as NoContext.
            throw new NoContext();
        }
    }
}
