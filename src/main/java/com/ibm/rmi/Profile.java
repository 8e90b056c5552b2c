package com.ibm.rmi;

/**
 * An IIOP profile of an IOR.
 */
public abstract class Profile implements com.ibm.CORBA.iiop.Profile {

    /**
     * @return the host the profile names
     */
    public abstract String getHost();
}
