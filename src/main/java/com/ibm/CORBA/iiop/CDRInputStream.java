package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRReader;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A CDR input stream of the ORB.
 */
public abstract class CDRInputStream extends CDRReader {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public void consumeEndian() { throw new NO_IMPLEMENT(); }
}
