package com.ibm.CORBA.iiop;

/**
 * A profile of an IOR.
 */
public interface Profile {

    /**
     * ServerDelegate.destroyObjref uses this key to find the servant to remove.
     */
    ObjectKey getObjectKeyObject();
}
