package com.ibm.rmi.iiop;

/**
 * Told when the first fragment of an output stream's data has gone out.
 */
public interface FragmentObserver {

    /**
     * Carries no stream or count, so an observer shared by several streams cannot tell which one
     * sent.
     */
    void firstFragmentSent();
}
