package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The tie of the CodeBase servant.
 */
public class CodeBase_Tie extends ObjectImpl {

    private static final String[] ids = { "IDL:omg.org/SendingContext/CodeBase:1.0" };

    protected final FVDCodeBaseImpl target;

    public CodeBase_Tie(FVDCodeBaseImpl target) {
        this.target = target;
    }

    public String[] _ids() {
        return ids.clone();
    }
}
