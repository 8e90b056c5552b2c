package com.ibm.CORBA.iiop;

/**
 * A GIOP service context: an id and its encapsulated data.
 */
public interface ServiceContext {

    /**
     * The id that selects the service context; getContextData gives its encapsulated bytes.
     */
    int getId();

    byte[] getContextData();
}
