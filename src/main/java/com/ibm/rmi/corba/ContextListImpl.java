package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB's ContextList.
 */
public class ContextListImpl extends org.omg.CORBA.ContextList {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public ContextListImpl(ORB orb) { throw new NO_IMPLEMENT(); }
    public int count() { throw new NO_IMPLEMENT(); }
    public void add(String a) { throw new NO_IMPLEMENT(); }
    public String item(int a) throws org.omg.CORBA.Bounds { throw new NO_IMPLEMENT(); }
    public void remove(int a) throws org.omg.CORBA.Bounds { throw new NO_IMPLEMENT(); }
}
