package com.ibm.rmi.iiop;

/**
 * The ORB's CDR output stream. Unless told otherwise, its data is of the
 * highest GIOP version the ORB uses.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {

    public CDROutputStream(ORB orb) {
        // GIOP 1.x, with x the ORB's highest minor version.
        this(orb, (byte) 1, orb.getMaxGIOPMinor());
    }

    public CDROutputStream(ORB orb, byte major, byte minor) {
        super(orb, major, minor);
    }

    public CDROutputStream(ORB orb, int major, int minor) {
        // The version is narrowed to a byte; only values up to 127 keep their sign.
        this(orb, (byte) major, (byte) minor);
    }
}
