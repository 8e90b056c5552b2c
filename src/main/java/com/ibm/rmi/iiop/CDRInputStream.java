package com.ibm.rmi.iiop;

/**
 * The ORB's CDR input stream. Unless told otherwise, the data is
 * big-endian and of the highest GIOP version the ORB uses.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream {

    public CDRInputStream(ORB orb, byte[] buf, int count) {
        this(orb, buf, count, false);
    }

    public CDRInputStream(ORB orb, byte[] buf, int count, boolean littleEndian) {
        // With no version given, the data is GIOP 1.x, with x the ORB's highest minor version.
        this(orb, buf, count, littleEndian, 1, orb.getMaxGIOPMinor());
    }

    public CDRInputStream(ORB orb, byte[] buf, int count, int major, int minor) {
        // Only the version is given, so the data is taken as big-endian.
        this(orb, buf, count, false, major, minor);
    }

    public CDRInputStream(ORB orb, byte[] buf, int count, boolean littleEndian, int major,
                          int minor) {
        super(orb, buf, count, littleEndian, major, minor);
    }
}
