/*
 * Holds an object reference as a type id and a list of profiles, and converts it to and from CDR
 * and "IOR:" strings. When an IOR is read, profiles tagged TAG_INTERNET_IOP are decoded as Profile
 * objects. Any other profile is kept as its tag and raw octets and written back unchanged, in its
 * original order. parse turns the hex digits into bytes and reads them as an encapsulation, and
 * stringify does the reverse. The profile lookups, the codebase, the bootstrap test and
 * equivalence all use only the first IIOP profile.
 */
package com.ibm.rmi;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.ORB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * An interoperable object reference: a type id and profiles. The null
 * reference has an empty type id and no profiles.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {

    /**
     * NULL has no ORB, so toString gives "IOR:null", and it has no profiles, so isNull() is true.
     */
    public static final IOR NULL = new IOR(null, "", new ArrayList<Profile>());

    private static final byte[] BOOTSTRAP_KEY = { 'I', 'N', 'I', 'T' };

    private final ORB orb;

    private final String typeId;

    /** The profiles: a Profile, or the tag and data of another kind of profile. */
    private final List<Object> profiles = new ArrayList<Object>();

    public IOR(ORB orb, String typeId, List<Profile> profiles) {
        this.orb = orb;
        this.typeId = typeId;
        // The profile references are copied into this IOR's own list, so later changes to the
        // caller's list do not reach it.
        this.profiles.addAll(profiles);
    }

    public IOR(ORB orb, String typeId, Profile profile) {
        this(orb, typeId, Arrays.asList(profile));
    }

    public IOR(CDRReader in) {
        orb = (ORB) in.orb();
        typeId = in.read_string();
        for (int n = in.read_ulong(); n > 0; n--) {
            int tag = in.read_ulong();
            // Other kinds of profile are stored as {Integer tag, byte[] data}, the form that write
            // casts back.
            profiles.add(tag == Profile.TAG_INTERNET_IOP ? new Profile(in)
                         : new Object[] { tag, Profile.readOctets(in) });
        }
    }

    public void write(CDRWriter out) {
        out.write_string(typeId);
        out.write_ulong(profiles.size());
        for (Object p : profiles) {
            if (p instanceof Profile) {
                ((Profile) p).write(out);
            } else {
                out.write_ulong((Integer) ((Object[]) p)[0]);
                Profile.writeOctets(out, (byte[]) ((Object[]) p)[1]);
            }
        }
    }

    /**
     * Reads an IOR: string.
     *
     * @throws BAD_PARAM if the string is not one
     */
    public static IOR parse(ORB orb, String ior) {
        try {
            // "IOR:" has four characters, so an even total length means an even count of hex
            // digits. "IOR:0a0b" gives two bytes, while "IOR:0a0" is rejected.
            if (!ior.startsWith("IOR:") || ior.length() % 2 != 0) {
                throw new NumberFormatException("not IOR: and pairs of hex digits");
            }
            byte[] data = new byte[(ior.length() - 4) / 2];
            for (int i = 0; i < data.length; i++) {
                // A pair that is not hex makes parseInt throw NumberFormatException, which the
                // catch below turns into BAD_PARAM.
                data[i] = (byte) Integer.parseInt(ior.substring(4 + 2 * i, 6 + 2 * i), 16);
            }
            CDRInputStream in = new CDRInputStream(orb, data, data.length);
            // The first octet of the encapsulation gives the byte order and must be consumed
            // before the type id is read.
            in.consumeEndian();
            return new IOR(in);
        } catch (NumberFormatException | MARSHAL e) {
            // Truncated or malformed CDR data (MARSHAL) is also reported as BAD_PARAM, with the
            // original exception kept as its cause.
            BAD_PARAM bad = new BAD_PARAM("Malformed IOR " + ior + ": " + e, 1330446345,
                                          CompletionStatus.COMPLETED_NO);
            bad.initCause(e);
            throw bad;
        }
    }

    public String stringify() {
        return stringify(orb);
    }

    /**
     * @return IOR: and the hex digits of the encapsulated IOR
     */
    public String stringify(org.omg.CORBA.ORB orb) {
        CDROutputStream out = new CDROutputStream((ORB) orb);
        // The byte-order octet is written first, matching consumeEndian in parse.
        out.putEndian();
        write(out);
        StringBuilder sb = new StringBuilder("IOR:");
        for (byte b : out.toByteArray()) {
            // Each byte becomes two lowercase hex digits, high nibble first, so 0xA5 gives "a5".
            // The & 0xf masks off the sign extension of negative bytes.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        // The buffer is released only after the loop has read every byte.
        out.releaseBuffer();
        return sb.toString();
    }

    public boolean isNull() {
        // Being null depends only on the profiles, not on the type id.
        return profiles.isEmpty();
    }

    public String getTypeId() {
        return typeId;
    }

    /**
     * @return the first IIOP profile, or null
     */
    public com.ibm.CORBA.iiop.Profile getProfile() {
        for (Object p : profiles) {
            if (p instanceof Profile) {
                return (Profile) p;
            }
        }
        return null;
    }

    public String getCodebase() {
        Profile p = (Profile) getProfile();
        return p == null ? null : p.getCodebase(orb);
    }

    /**
     * @return true if this is the reference of a bootstrap server
     */
    public boolean isBootstrap() {
        Profile p = (Profile) getProfile();
        // False when there is no IIOP profile, otherwise true only if the object key has exactly
        // the bytes of BOOTSTRAP_KEY.
        return p != null && Arrays.equals(BOOTSTRAP_KEY, p.getObjectKey());
    }

    /**
     * @return true if both name the same object at the same place
     */
    public boolean isEquivalent(com.ibm.CORBA.iiop.IOR other) {
        if (other == null) {
            return false;
        }
        Profile mine = (Profile) getProfile();
        Profile theirs = (Profile) other.getProfile();
        // Two IORs that both lack an IIOP profile count as equivalent, and if only one lacks one
        // they do not.
        return mine == null ? theirs == null : theirs != null && mine.isEquivalent(theirs);
    }

    public String toString() {
        // An IOR with no ORB, such as NULL, prints as "IOR:null" instead of being encoded.
        return orb == null ? "IOR:null" : stringify();
    }
}
