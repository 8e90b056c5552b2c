package com.ibm.CORBA.iiop;

/**
 * The servant of a local invocation made through a proxy stub.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {
}
