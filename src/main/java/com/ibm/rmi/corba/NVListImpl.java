/*
 * Holds DII named values in insertion order. The add methods all funnel through add_value, which
 * wraps a name, an Any and mode flags in a NamedValueImpl. The static item helper supplies the
 * Bounds check that ExceptionListImpl also uses.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NamedValue;

/**
 * A list of named values: the arguments of a DII request.
 */
public class NVListImpl extends org.omg.CORBA.NVList {

    private final ORB orb;

    private final List<NamedValue> items;

    public NVListImpl(ORB orb, int count) {
        this.orb = orb;
        // A negative count is clamped to 0 because ArrayList rejects a negative capacity; count is
        // only a sizing hint, not a limit.
        items = new ArrayList<NamedValue>(Math.max(count, 0));
    }

    public int count() {
        return items.size();
    }

    public NamedValue add(int flags) {
        // Unnamed items get "" as their name and a fresh Any from the ORB.
        return add_value("", orb.create_any(), flags);
    }

    public NamedValue add_item(String name, int flags) {
        return add_value(name, orb.create_any(), flags);
    }

    public NamedValue add_value(String name, Any value, int flags) {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        items.add(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds {
        return NVListImpl.item(items, index);
    }

    public void remove(int index) throws Bounds {
        NVListImpl.item(items, index);
        items.remove(index);
    }

    /**
     * @throws Bounds if the index is not that of an item of the list
     */
    static <T> T item(List<T> items, int index) throws Bounds {
        // Any index outside 0..size-1 raises Bounds; for example, index 3 on a three-item list.
        if (index < 0 || index >= items.size()) {
            throw new Bounds();
        }
        return items.get(index);
    }
}
