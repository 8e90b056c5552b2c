package com.ibm.CORBA.iiop;

import org.omg.CORBA.Current;

/**
 * Creates the Current object registered under an initial reference name.
 */
public interface CurrentCreator {

    /**
     * Called to make the Current registered under its initial reference name.
     */
    Current create_current();
}
