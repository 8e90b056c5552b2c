package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRWriter;

/**
 * A CDR output stream of the ORB.
 */
public abstract class CDROutputStream extends CDRWriter {

    /**
     * Passes the ORB and both version numbers to CDRWriter unchanged.
     */
    protected CDROutputStream(com.ibm.rmi.iiop.ORB orb, byte major, byte minor) {
        super(orb, major, minor);
    }
}
