package com.ibm.CORBA.iiop;

/**
 * The user part of an object key.
 */
public interface UserKey {
}
