/*
 * Keeps exception TypeCodes in insertion order and reuses NVListImpl's index check, so a bad index
 * raises Bounds.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.TypeCode;

/**
 * The TypeCodes of the user exceptions a DII request may raise.
 */
public class ExceptionListImpl extends org.omg.CORBA.ExceptionList {

    private final List<TypeCode> items = new ArrayList<TypeCode>();

    public int count() {
        return items.size();
    }

    public void add(TypeCode exception) {
        items.add(exception);
    }

    public TypeCode item(int index) throws Bounds {
        return NVListImpl.item(items, index);
    }

    public void remove(int index) throws Bounds {
        // This call only validates the index; without it List.remove would throw
        // IndexOutOfBoundsException instead of the declared Bounds.
        NVListImpl.item(items, index);
        items.remove(index);
    }
}
