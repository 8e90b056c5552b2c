package com.ibm.CORBA.iiop;

/**
 * The ORB's portable interceptor manager.
 */
public interface InterceptorManager {
}
