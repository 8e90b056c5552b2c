package com.ibm.CORBA.iiop;

/**
 * An object reference string: an IOR or an object URL.
 */
public interface ObjectURL {

    /**
     * @return true if this is an IOR string
     */
    boolean isIOR();
}
