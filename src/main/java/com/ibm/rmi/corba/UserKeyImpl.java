package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The user part of an object key.
 */
public class UserKeyImpl implements com.ibm.CORBA.iiop.UserKey {

    // filled by: Object references: IOR, profiles, object keys, corbaloc and corbaname, connect and disconnect
    public UserKeyImpl(byte[] key) { throw new NO_IMPLEMENT(); }
}
