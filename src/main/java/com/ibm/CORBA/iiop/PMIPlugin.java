package com.ibm.CORBA.iiop;

/**
 * Performance monitoring plugin, handed in by a hosting server.
 */
public interface PMIPlugin extends Plugin {

    /**
     * Reports the time a request took to marshal, in milliseconds.
     */
    void postRequestMarshalling(long marshalTime);
}
