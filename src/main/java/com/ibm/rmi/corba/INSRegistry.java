package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The services published under INS names, reached by corbaloc: URLs.
 */
public class INSRegistry {

    // filled by: Object references: IOR, profiles, object keys, corbaloc and corbaname, connect and disconnect
    public INSRegistry(com.ibm.rmi.iiop.ORB orb) { throw new NO_IMPLEMENT(); }
    public void registerService(String name, org.omg.CORBA.Object service) { throw new NO_IMPLEMENT(); }
}
