package com.ibm.CORBA.iiop;

/**
 * The version of a partner ORB.
 */
public interface PartnerVersion {

    /**
     * The major, minor and extended numbers together make up the partner ORB's version.
     */
    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();
}
