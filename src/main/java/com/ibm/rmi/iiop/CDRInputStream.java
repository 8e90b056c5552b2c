package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB's CDR input stream.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public CDRInputStream(ORB orb, byte[] buf, int count) { throw new NO_IMPLEMENT(); }
    public CDRInputStream(ORB orb, byte[] buf, int count, boolean littleEndian) { throw new NO_IMPLEMENT(); }
    public CDRInputStream(ORB orb, byte[] buf, int count, int major, int minor) { throw new NO_IMPLEMENT(); }
    public CDRInputStream(ORB orb, byte[] buf, int count, boolean littleEndian, int major, int minor) { throw new NO_IMPLEMENT(); }
    public void setGIOPVersion(byte major, byte minor, boolean fragmentable) { throw new NO_IMPLEMENT(); }
}
