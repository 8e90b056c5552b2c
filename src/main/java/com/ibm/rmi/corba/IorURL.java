package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * An IOR: string.
 */
public class IorURL implements com.ibm.CORBA.iiop.ObjectURL {

    // filled by: Object references: IOR, profiles, object keys, corbaloc and corbaname, connect and disconnect
    public IorURL(String url) { throw new NO_IMPLEMENT(); }
    public IorURL(IOR ior, ORB orb) { throw new NO_IMPLEMENT(); }
    public boolean isIOR() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object resolve(ORB orb) { throw new NO_IMPLEMENT(); }
}
