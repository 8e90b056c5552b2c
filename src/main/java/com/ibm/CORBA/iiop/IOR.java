package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public interface IOR {

    String getTypeId();

    Profile getProfile();

    String getCodebase();

    /**
     * @return true if this is the reference of a bootstrap server
     */
    boolean isBootstrap();

    /**
     * StubDelegateImpl hashes and serializes a connected stub by its stringify text.
     */
    boolean isEquivalent(IOR ior);

    /**
     * @return the IOR: string of this reference
     */
    String stringify();
}
