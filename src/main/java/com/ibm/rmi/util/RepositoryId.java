package com.ibm.rmi.util;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Repository ids of Java classes.
 */
public class RepositoryId {

    // filled by: RMI-IIOP support: UtilDelegateImpl, stubs and ties, the CodeBase servant
    public static String createForAnyType(Class type) { throw new NO_IMPLEMENT(); }
}
