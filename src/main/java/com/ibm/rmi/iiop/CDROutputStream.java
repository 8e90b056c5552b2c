package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB's CDR output stream.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public CDROutputStream(ORB orb) { throw new NO_IMPLEMENT(); }
    public CDROutputStream(ORB orb, byte major, byte minor) { throw new NO_IMPLEMENT(); }
    public CDROutputStream(ORB orb, int size, int offset) { throw new NO_IMPLEMENT(); }
}
