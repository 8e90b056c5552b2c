package com.ibm.rmi;

/**
 * A GIOP service context: an id and its encapsulated data.
 */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {

    private final int id;

    private final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        // The array is kept as passed, not copied; a later change by the caller shows in
        // getContextData.
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte[] getContextData() {
        return data;
    }
}
