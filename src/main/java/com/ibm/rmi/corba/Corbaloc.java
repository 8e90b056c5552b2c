package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A corbaloc: object URL.
 */
public class Corbaloc implements com.ibm.CORBA.iiop.ObjectURL {

    // filled by: Object references: IOR, profiles, object keys, corbaloc and corbaname, connect and disconnect
    public Corbaloc(String url) { throw new NO_IMPLEMENT(); }
    public boolean isIOR() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object resolve(ORB orb) { throw new NO_IMPLEMENT(); }
}
