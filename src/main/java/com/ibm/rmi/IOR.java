package com.ibm.rmi;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * An interoperable object reference.
 */
public abstract class IOR implements com.ibm.CORBA.iiop.IOR {

    // filled by: Object references: IOR, profiles, object keys, corbaloc and corbaname, connect and disconnect
    public static IOR NULL;
    public String stringify(org.omg.CORBA.ORB orb) { throw new NO_IMPLEMENT(); }
}
