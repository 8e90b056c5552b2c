package com.ibm.rmi;

import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.corba.UserKeyImpl;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An object key: a magic number, the subcontract id, the server id and
 * the user key, big-endian. A key without the magic number is the name of
 * an INS service.
 */
public class ObjectKey implements com.ibm.CORBA.iiop.ObjectKey {

    private static final int MAGIC = 0xafabcafe;

    private final byte[] bytes;

    public ObjectKey(byte[] bytes) {
        // The array is kept, not copied, and getBytes returns it. Changing it therefore changes
        // equals and hashCode.
        this.bytes = bytes;
    }

    public ObjectKey(int subcontractId, int serverId, UserKey userKey) {
        byte[] user = ((UserKeyImpl) userKey).getBytes();
        // A 4-byte user key gives a 16-byte key, with the user key at offset 12.
        bytes = new byte[12 + user.length];
        put(0, MAGIC);
        put(4, subcontractId);
        put(8, serverId);
        System.arraycopy(user, 0, bytes, 12, user.length);
    }

    private void put(int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Big-endian: 0x01020304 is stored as 01 02 03 04.
            bytes[at + i] = (byte) (v >>> (24 - 8 * i));
        }
    }

    private int get(int at) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // & 0xff stops a negative byte's sign from filling the higher bits.
            v = (v << 8) | (bytes[at + i] & 0xff);
        }
        return v;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * @return true if the key names an INS service
     */
    public boolean isINSKey() {
        // A key too short for the 12-byte header counts as INS without reading any header.
        return bytes.length < 12 || get(0) != MAGIC;
    }

    /** @return the subcontract id, or -1 for an INS key */
    public int getSubcontractId() {
        return isINSKey() ? -1 : get(4);
    }

    /** @return the server id, or -1 for an INS key */
    public int getServerId() {
        return isINSKey() ? -1 : get(8);
    }

    public UserKeyImpl getUserKey() {
        return new UserKeyImpl(isINSKey() ? bytes : Arrays.copyOfRange(bytes, 12, bytes.length));
    }

    public boolean equals(Object other) {
        return other instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) other).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    public String toString() {
        return isINSKey() ? new String(bytes, StandardCharsets.ISO_8859_1)
               : "subcontract " + getSubcontractId() + ", server " + getServerId() + ", key "
                 + getUserKey();
    }
}
