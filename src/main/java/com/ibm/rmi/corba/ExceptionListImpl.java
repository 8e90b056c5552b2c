package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB's ExceptionList.
 */
public class ExceptionListImpl extends org.omg.CORBA.ExceptionList {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public ExceptionListImpl() { throw new NO_IMPLEMENT(); }
    public int count() { throw new NO_IMPLEMENT(); }
    public void add(org.omg.CORBA.TypeCode a) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode item(int a) throws org.omg.CORBA.Bounds { throw new NO_IMPLEMENT(); }
    public void remove(int a) throws org.omg.CORBA.Bounds { throw new NO_IMPLEMENT(); }
}
