package com.ibm.CORBA.iiop;

/**
 * Location service daemon plugin, handed in by a hosting server.
 */
public interface LSDPlugin extends Plugin {
}
