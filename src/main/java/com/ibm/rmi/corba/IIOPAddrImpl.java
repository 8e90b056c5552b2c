package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * An IIOP address: [version@]host[:port].
 */
public class IIOPAddrImpl {

    // filled by: Object references: IOR, profiles, object keys, corbaloc and corbaname, connect and disconnect
    public IIOPAddrImpl(String address) { throw new NO_IMPLEMENT(); }
    public String getHost() { throw new NO_IMPLEMENT(); }
    public int getPort() { throw new NO_IMPLEMENT(); }
    public boolean usingDefaultPort() { throw new NO_IMPLEMENT(); }
}
