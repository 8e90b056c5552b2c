package com.ibm.rmi.util;

import java.security.PrivilegedAction;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Makes LoaderRetrievers; ACCESS_ACTION gives the factory, under privilege.
 */
public abstract class LoaderRetrieverFactory {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public static final PrivilegedAction ACCESS_ACTION = () -> { throw new NO_IMPLEMENT(); };
    public abstract LoaderRetriever create(Class caller);
}
