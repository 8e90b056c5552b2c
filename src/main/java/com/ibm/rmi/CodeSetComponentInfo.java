package com.ibm.rmi;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

/**
 * The native char and wchar code sets of an ORB, as OSF registry values:
 * the code set component of its IIOP profiles.
 */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {

    protected final int charCodeSet;

    protected final int wcharCodeSet;

    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet) {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    /**
     * Reads the component: for char, then wchar data, the native code set
     * and the conversion code sets, which are not kept.
     */
    public CodeSetComponentInfo(CDRReader in) {
        charCodeSet = in.read_ulong();
        int n = in.read_ulong();
        // The conversion code sets are read only to move the stream past them.
        in.read_ulong_array(new int[n], 0, n);
        wcharCodeSet = in.read_ulong();
        n = in.read_ulong();
        in.read_ulong_array(new int[n], 0, n);
    }

    public void write(CDRWriter out) {
        out.write_ulong(charCodeSet);
        // Empty conversion lists are always written, so conversion sets read in are not written
        // back.
        out.write_ulong(0);
        out.write_ulong(wcharCodeSet);
        out.write_ulong(0);
    }
}
