package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRReader;

/**
 * A CDR input stream of the ORB.
 */
public abstract class CDRInputStream extends CDRReader {

    /**
     * Passes the buffer, its valid length and the byte order to CDRReader unchanged.
     */
    protected CDRInputStream(com.ibm.rmi.iiop.ORB orb, byte[] buf, int count,
                             boolean littleEndian, int major, int minor) {
        super(orb, buf, count, littleEndian, major, minor);
    }
}
