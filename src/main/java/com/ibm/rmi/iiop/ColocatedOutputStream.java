package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * An output stream whose data is read back in the same process; its
 * FragmentObserver is told once the data is complete.
 */
public class ColocatedOutputStream extends com.ibm.CORBA.iiop.CDROutputStream {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public ColocatedOutputStream(ORB orb, FragmentObserver observer, ClassLoader loader) { throw new NO_IMPLEMENT(); }
}
