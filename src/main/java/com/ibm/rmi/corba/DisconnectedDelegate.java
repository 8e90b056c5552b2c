package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The delegate of an object that has been disconnected from its ORB.
 */
public class DisconnectedDelegate extends org.omg.CORBA_2_3.portable.Delegate {

    // filled by: Object references: IOR, profiles, object keys, corbaloc and corbaname, connect and disconnect
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object a) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object a) { throw new NO_IMPLEMENT(); }
    public void release(org.omg.CORBA.Object a) { throw new NO_IMPLEMENT(); }
    public boolean is_a(org.omg.CORBA.Object a, String b) { throw new NO_IMPLEMENT(); }
    public boolean non_existent(org.omg.CORBA.Object a) { throw new NO_IMPLEMENT(); }
    public boolean is_equivalent(org.omg.CORBA.Object a, org.omg.CORBA.Object b) { throw new NO_IMPLEMENT(); }
    public int hash(org.omg.CORBA.Object a, int b) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Request request(org.omg.CORBA.Object a, String b) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object a, org.omg.CORBA.Context b, String c, org.omg.CORBA.NVList d, org.omg.CORBA.NamedValue e) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object a, org.omg.CORBA.Context b, String c, org.omg.CORBA.NVList d, org.omg.CORBA.NamedValue e, org.omg.CORBA.ExceptionList f, org.omg.CORBA.ContextList g) { throw new NO_IMPLEMENT(); }
}
