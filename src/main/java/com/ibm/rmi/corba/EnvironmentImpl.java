package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB's Environment.
 */
public class EnvironmentImpl extends org.omg.CORBA.Environment {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public EnvironmentImpl() { throw new NO_IMPLEMENT(); }
    public Exception exception() { throw new NO_IMPLEMENT(); }
    public void exception(Exception a) { throw new NO_IMPLEMENT(); }
    public void clear() { throw new NO_IMPLEMENT(); }
}
