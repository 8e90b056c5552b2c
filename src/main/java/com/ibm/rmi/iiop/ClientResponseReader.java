package com.ibm.rmi.iiop;

/**
 * A reply that may ask the client to address the target differently.
 */
public interface ClientResponseReader {

    /**
     * @return true if the reply status is NEEDS_ADDRESSING_MODE
     */
    boolean isNeedsAddressingMode();

    /**
     * @return the addressing disposition the server asked for
     */
    short getAddressingDisposition();
}
