package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * An object reference made from an IOR, with the IOR's type id.
 */
public class CORBAObjectImpl extends ObjectImpl {

    private final String[] ids;

    public CORBAObjectImpl(String typeId) {
        // An empty type id gives no ids at all rather than one empty id.
        ids = typeId.length() == 0 ? new String[0] : new String[] { typeId };
    }

    public String[] _ids() {
        // The array is cloned, so a caller cannot change this reference's ids.
        return ids.clone();
    }
}
