package com.ibm.CORBA.iiop;

/**
 * The client side of a subcontract: the delegate of an object reference.
 */
public interface ClientSubcontract {

    /**
     * @return the IOR of the object reference
     */
    IOR marshal();
}
