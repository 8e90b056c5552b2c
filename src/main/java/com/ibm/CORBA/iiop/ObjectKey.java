package com.ibm.CORBA.iiop;

/**
 * The object key of an IIOP profile.
 */
public interface ObjectKey {

    /**
     * @return the id of the server that created the key
     */
    int getServerId();
}
