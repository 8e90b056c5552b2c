package com.ibm.CORBA.iiop;

/**
 * The code sets an ORB supports for char and wchar data.
 */
public interface CodeSetComponentInfo {
}
