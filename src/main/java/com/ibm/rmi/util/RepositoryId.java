package com.ibm.rmi.util;

import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Repository ids of Java classes.
 */
public class RepositoryId {

    /**
     * @return RMI:&lt;class name&gt;:0000000000000000, followed for a
     *         serializable class by :&lt;serialVersionUID in hex&gt;; for
     *         String, the id of a wstring value
     */
    public static String createForAnyType(Class type) {
        if (type == String.class) {
            return "IDL:omg.org/CORBA/WStringValue:1.0";
        }
        String id = "RMI:" + type.getName() + ":0000000000000000";
        // Interfaces get no hash suffix, even when they extend Serializable.
        if (Serializable.class.isAssignableFrom(type) && !type.isInterface()) {
            // Upper-case hex, zero-padded to 16 digits: serialVersionUID 1 gives
            // :0000000000000001.
            id += String.format(":%016X", ObjectStreamClass.lookup(type).getSerialVersionUID());
        }
        return id;
    }
}
