package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRWriter;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A CDR output stream of the ORB.
 */
public abstract class CDROutputStream extends CDRWriter {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public void putEndian() { throw new NO_IMPLEMENT(); }
    public byte[] toByteArray() { throw new NO_IMPLEMENT(); }
    public void releaseBuffer() { throw new NO_IMPLEMENT(); }
}
