package com.ibm.rmi;

/**
 * The native char and wchar code sets of an ORB, as OSF registry values.
 */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {

    protected final int charCodeSet;

    protected final int wcharCodeSet;

    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet) {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }
}
