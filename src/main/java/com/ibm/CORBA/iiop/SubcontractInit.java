package com.ibm.CORBA.iiop;

/**
 * A plugin that registers server subcontracts of its own. The ORB
 * initializes it before it registers its default subcontracts.
 */
public interface SubcontractInit extends Plugin {
}
