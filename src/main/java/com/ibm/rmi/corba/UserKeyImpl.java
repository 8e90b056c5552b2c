/*
 * Holds an object key's user bytes as a value: the array is copied in and out, so equality,
 * hashing and the ISO-8859-1 string depend only on the bytes' content.
 */
package com.ibm.rmi.corba;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The user part of an object key.
 */
public class UserKeyImpl implements com.ibm.CORBA.iiop.UserKey {

    private final byte[] key;

    public UserKeyImpl(byte[] key) {
        // Cloning means later changes to the caller's array cannot alter this key's hashCode.
        this.key = key.clone();
    }

    public byte[] getBytes() {
        return key.clone();
    }

    public boolean equals(Object other) {
        return other instanceof UserKeyImpl && Arrays.equals(key, ((UserKeyImpl) other).key);
    }

    public int hashCode() {
        return Arrays.hashCode(key);
    }

    public String toString() {
        return new String(key, StandardCharsets.ISO_8859_1);
    }
}
