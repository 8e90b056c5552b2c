/*
 * Holds a fixed name, Any and mode flags, set once in the constructor.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Any;

/**
 * A named value with its argument mode flags.
 */
public class NamedValueImpl extends org.omg.CORBA.NamedValue {

    private final String name;

    private final Any value;

    private final int flags;

    public NamedValueImpl(ORB orb, String name, Any value, int flags) {
        this.name = name;
        // The Any is kept by reference, so writes through value() change the stored argument
        // itself.
        this.value = value;
        this.flags = flags;
    }

    public String name() {
        return name;
    }

    public Any value() {
        return value;
    }

    public int flags() {
        return flags;
    }
}
