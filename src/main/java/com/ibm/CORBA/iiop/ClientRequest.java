package com.ibm.CORBA.iiop;

/**
 * A request made by the client: the output stream the arguments are
 * marshalled into, and its state across retries.
 */
public interface ClientRequest {

    /**
     * Sends the request and, unless it is oneway, waits for the reply.
     */
    ClientResponse invoke();

    /**
     * Sends the marshalled request again, to another IOR.
     */
    void reInvoke(IOR ior);

    /**
     * A oneway request gets no reply, so invoke does not wait for one.
     */
    boolean isOneWay();

    int getRetryCount();

    void setRetryCount(int count);

    void incRetryCount();

    IOR getRetryIOR();

    void setRetryIOR(IOR ior);

    long getMarshalStartTime();

    void setMarshalStartTime(long time);

    void write_string(String value);
}
