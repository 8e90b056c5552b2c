package com.ibm.rmi.poa;

import com.ibm.rmi.iiop.ORB;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A portable object adapter.
 */
public abstract class POAImpl extends LocalObject {

    /**
     * Prepares the profile the POA's object references are made from.
     */
    public abstract void initializeTemplateProfile();

    // filled by: The RootPOA: POAImpl, POAManagerImpl, DelegateImpl, POACurrent
    public static POAImpl createRootPOA(ORB orb) { throw new NO_IMPLEMENT(); }
}
