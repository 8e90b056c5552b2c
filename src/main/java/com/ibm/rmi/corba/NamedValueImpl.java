package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB's NamedValue.
 */
public class NamedValueImpl extends org.omg.CORBA.NamedValue {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public NamedValueImpl(ORB orb, String name, org.omg.CORBA.Any value, int flags) { throw new NO_IMPLEMENT(); }
    public String name() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any value() { throw new NO_IMPLEMENT(); }
    public int flags() { throw new NO_IMPLEMENT(); }
}
