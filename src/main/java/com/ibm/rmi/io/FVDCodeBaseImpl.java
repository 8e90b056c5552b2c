package com.ibm.rmi.io;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The CodeBase servant that partner ORBs ask for the codebase and the
 * descriptions of the value classes sent to them.
 */
public class FVDCodeBaseImpl {

    // filled by: RMI-IIOP support: UtilDelegateImpl, stubs and ties, the CodeBase servant
    public void setPartnerVersion(short major, short minor, short extended) { throw new NO_IMPLEMENT(); }
}
