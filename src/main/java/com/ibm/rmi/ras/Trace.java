package com.ibm.rmi.ras;

/**
 * Settings of the communication trace (com.ibm.CORBA.CommTrace).
 */
public class Trace {

    /** Whether a split GIOP message is dumped in its parts. */
    public static boolean split = false;
}
