package com.ibm.CORBA.iiop;

/**
 * Resolves the objects registered with ORB.register(); it is handed to the
 * ORB as the ORB.init property com.ibm.CORBA.ObjectResolver.
 */
public interface ObjectResolver {
}
