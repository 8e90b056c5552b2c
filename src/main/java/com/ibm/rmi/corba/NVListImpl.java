package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB's NVList.
 */
public class NVListImpl extends org.omg.CORBA.NVList {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public NVListImpl(ORB orb, int count) { throw new NO_IMPLEMENT(); }
    public int count() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.NamedValue add(int a) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.NamedValue add_item(String a, int b) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.NamedValue add_value(String a, org.omg.CORBA.Any b, int c) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.NamedValue item(int a) throws org.omg.CORBA.Bounds { throw new NO_IMPLEMENT(); }
    public void remove(int a) throws org.omg.CORBA.Bounds { throw new NO_IMPLEMENT(); }
}
