package com.ibm.rmi;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An IIOP profile of an IOR: GIOP version, host, port and object key, and
 * from GIOP 1.1 on the tagged components, among them the code sets.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile {

    public static final int TAG_INTERNET_IOP = 0;

    private static final int TAG_CODE_SETS = 1;

    private static final int TAG_JAVA_CODEBASE = 25;

    private final byte major;

    private final byte minor;

    private final String host;

    private final int port;

    private final byte[] objectKey;

    private CodeSetComponentInfo codeSets;

    /** The other components: their tags and data. */
    private final List<Object[]> components = new ArrayList<Object[]>();

    public Profile(byte major, byte minor, String host, int port, byte[] objectKey,
                   CodeSetComponentInfo codeSets) {
        this.major = major;
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.objectKey = objectKey;
        this.codeSets = codeSets;
    }

    /**
     * Reads the profile data, an encapsulation.
     */
    public Profile(CDRReader in) {
        // Paired with the endEncapsulation at the end, which leaves the stream after the whole
        // profile.
        Object encapsulation = in.beginEncapsulation();
        major = in.read_octet();
        minor = in.read_octet();
        host = in.read_string();
        // read_ushort gives a signed short; the mask maps 0xFFFF to 65535 rather than -1.
        port = in.read_ushort() & 0xffff;
        objectKey = readOctets(in);
        // Components are read only when minor is at least 1, whatever major is.
        if (minor >= 1) {
            for (int n = in.read_ulong(); n > 0; n--) {
                int tag = in.read_ulong();
                if (tag == TAG_CODE_SETS) {
                    Object component = in.beginEncapsulation();
                    // If several code set components arrive, the last one read is kept.
                    codeSets = new CodeSetComponentInfo(in);
                    in.endEncapsulation(component);
                } else {
                    components.add(new Object[] { tag, readOctets(in) });
                }
            }
        }
        in.endEncapsulation(encapsulation);
    }

    /** Reads a sequence of octets. */
    public static byte[] readOctets(CDRReader in) {
        byte[] b = new byte[in.read_ulong()];
        in.read_octet_array(b, 0, b.length);
        return b;
    }

    /** Writes a sequence of octets. */
    public static void writeOctets(CDRWriter out, byte[] b) {
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
    }

    /**
     * Writes the tag and the profile data.
     */
    public void write(CDRWriter out) {
        out.write_ulong(TAG_INTERNET_IOP);
        Object encapsulation = out.beginEncapsulation();
        out.write_octet(major);
        out.write_octet(minor);
        out.write_string(host);
        // The cast keeps the low 16 bits, which reading back masks to the same port.
        out.write_ushort((short) port);
        writeOctets(out, objectKey);
        if (minor >= 1) {
            // The count includes the code sets, which are written before the other components.
            // Reading and then writing a profile can therefore reorder them.
            out.write_ulong(components.size() + (codeSets == null ? 0 : 1));
            if (codeSets != null) {
                out.write_ulong(TAG_CODE_SETS);
                Object component = out.beginEncapsulation();
                codeSets.write(out);
                out.endEncapsulation(component);
            }
            for (Object[] c : components) {
                out.write_ulong((Integer) c[0]);
                writeOctets(out, (byte[]) c[1]);
            }
        }
        out.endEncapsulation(encapsulation);
    }

    /**
     * Adds a tagged component.
     */
    public synchronized void addComponent(int tag, byte[] data) {
        components.add(new Object[] { tag, data });
    }

    /**
     * @return the data of the components of the tag, the code sets aside
     */
    public synchronized byte[][] getComponents(int tag) {
        List<byte[]> found = new ArrayList<byte[]>();
        for (Object[] c : components) {
            if ((Integer) c[0] == tag) {
                found.add((byte[]) c[1]);
            }
        }
        // The result is empty when no component matches. The code sets are never in components, so
        // their tag finds nothing.
        return found.toArray(new byte[found.size()][]);
    }

    /**
     * @return this profile with another object key
     */
    public Profile setObjectKey(byte[] key) {
        Profile p = new Profile(major, minor, host, port, key, codeSets);
        // The new profile shares codeSets and the component arrays; only the list is new.
        p.components.addAll(components);
        return p;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public byte getGIOPMajor() {
        return major;
    }

    public byte getGIOPMinor() {
        return minor;
    }

    public byte[] getObjectKey() {
        return objectKey;
    }

    public com.ibm.CORBA.iiop.ObjectKey getObjectKeyObject() {
        return new ObjectKey(objectKey);
    }

    /**
     * @return the codebase of the Java codebase component, or null
     */
    public String getCodebase(com.ibm.rmi.iiop.ORB orb) {
        for (Object[] c : components) {
            if ((Integer) c[0] == TAG_JAVA_CODEBASE) {
                byte[] data = (byte[]) c[1];
                CDRReader in = new com.ibm.rmi.iiop.CDRInputStream(orb, data, data.length);
                // The component data is its own encapsulation with a byte-order flag. Only the
                // first codebase component is read.
                in.consumeEndian();
                return in.read_string();
            }
        }
        return null;
    }

    /**
     * @return true if both name the same host, port and object key
     */
    public boolean isEquivalent(Profile other) {
        // Host case is ignored; the GIOP version and the components are not compared.
        return host.equalsIgnoreCase(other.host) && port == other.port
            && Arrays.equals(objectKey, other.objectKey);
    }
}
