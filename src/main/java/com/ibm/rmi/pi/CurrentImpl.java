package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;

import java.util.IdentityHashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * The ORB's PICurrent initial reference: the slots of the current thread,
 * which a request copies when it is made. It also keeps, for each
 * delegate, the IOR the thread's current invocation through it targets.
 */
public class CurrentImpl extends LocalObject implements Current {

    protected final ORB orb;

    /**
     * Guarded by this object's lock, since threads other than the writer read it.
     */
    private int slotCount = 0;

    private final ThreadLocal<Any[]> slots = new ThreadLocal<Any[]>();

    /**
     * Keyed by delegate identity rather than equals, and kept separately for each thread.
     */
    private final ThreadLocal<Map<ClientDelegate, IOR>> iors =
        ThreadLocal.withInitial(IdentityHashMap::new);

    public CurrentImpl(ORB orb) {
        this.orb = orb;
    }

    synchronized void setSlotCount(int count) {
        slotCount = count;
    }

    /**
     * @return the thread's slots, each of them empty at first
     */
    Any[] slots() {
        Any[] s = slots.get();
        int n;
        synchronized (this) {
            n = slotCount;
        }
        // When the slot count has changed, the thread's array is replaced by new empty Anys, and
        // the values it held are dropped.
        if (s == null || s.length != n) {
            s = new Any[n];
            for (int i = 0; i < n; i++) {
                s[i] = orb.create_any();
            }
            slots.set(s);
        }
        return s;
    }

    static void check(Any[] slots, int id) throws InvalidSlot {
        // Valid ids run from 0 to length - 1; with 3 slots, ids 0, 1 and 2 are accepted.
        if (id < 0 || id >= slots.length) {
            throw new InvalidSlot("No slot " + id);
        }
    }

    public Any get_slot(int id) throws InvalidSlot {
        Any[] s = slots();
        check(s, id);
        return s[id];
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        Any[] s = slots();
        check(s, id);
        // The Any is stored as given, not copied.
        s[id] = data;
    }

    public IOR getIOR(ClientDelegate delegate) {
        return iors.get().get(delegate);
    }

    public void setIOR(ClientDelegate delegate, IOR ior) {
        iors.get().put(delegate, ior);
    }
}
