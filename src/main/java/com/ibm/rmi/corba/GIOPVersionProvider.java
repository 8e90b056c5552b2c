package com.ibm.rmi.corba;

/**
 * Tells the highest GIOP minor version an ORB uses.
 */
public interface GIOPVersionProvider {

    /**
     * This is the y of GIOP 1.y, so GIOP 1.2 gives 2.
     */
    byte getMaxGIOPMinor();
}
