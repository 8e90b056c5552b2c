package com.ibm.rmi;

/**
 * The interoperability settings of an ORB, read from its properties after
 * the ORB has parsed its own.
 */
public abstract class Interop {

    /**
     * The ORB must have parsed its own properties before this is called.
     */
    public abstract void readProperties();
}
