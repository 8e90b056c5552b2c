/*
 * Keeps context property names in insertion order and checks indexes through NVListImpl.item.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;

/**
 * The names of the context properties a DII request sends.
 */
public class ContextListImpl extends org.omg.CORBA.ContextList {

    private final List<String> items = new ArrayList<String>();

    public ContextListImpl(ORB orb) {
    }

    public int count() {
        return items.size();
    }

    public void add(String name) {
        items.add(name);
    }

    public String item(int index) throws Bounds {
        return NVListImpl.item(items, index);
    }

    public void remove(int index) throws Bounds {
        // The index goes through NVListImpl.item first, so an index it rejects fails there before
        // the list is changed.
        NVListImpl.item(items, index);
        items.remove(index);
    }
}
