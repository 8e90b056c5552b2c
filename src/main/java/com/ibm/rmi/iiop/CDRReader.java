package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.rmi.server.RMIClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Reads CDR data from a byte array, in either byte order. Alignment counts
 * from the start of the array or of the encapsulation being read.
 */
public abstract class CDRReader extends org.omg.CORBA_2_3.portable.InputStream {

    protected final ORB orb;

    protected byte[] buf;

    protected int pos;

    /** The end of the data. */
    protected int count;

    protected boolean littleEndian;

    /** Where alignment counts from. */
    private int origin = 0;

    protected byte major;

    protected byte minor;

    /** Whether the data comes from a partner ORB rather than this one. */
    private boolean fromPartner = false;

    private Charset charset;

    private ClassLoader classLoader;

    private boolean collocated = false;

    /** The values read so far, by the offsets of their tags. */
    private Map<Integer, Object> values;

    /** The Java object stream the bodies of the values are read with. */
    private ValueBodies bodies;

    protected CDRReader(ORB orb, byte[] buf, int count, boolean littleEndian, int major,
                        int minor) {
        this.orb = orb;
        this.buf = buf;
        this.count = count;
        this.littleEndian = littleEndian;
        this.major = (byte) major;
        this.minor = (byte) minor;
        setCodeSets(orb.getCharEncoding(), orb.getWCharEncoding());
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /**
     * Sets the char and wchar code sets, as OSF registry values; wchar data
     * is always read as UTF-16.
     */
    public void setCodeSets(int charCodeSet, int wcharCodeSet) {
        // The wchar code set is ignored, since wchar data is always read as UTF-16.
        charset = Charset.forName(CodeSetMapping.mapToJavaEncoding(charCodeSet));
    }

    /**
     * Sets the GIOP version the data was written with.
     *
     * @param fromPartner true if a partner ORB wrote the data, whose GIOP 1.0
     *        wchar data is then read only if the ORB allows it
     */
    public void setGIOPVersion(byte major, byte minor, boolean fromPartner) {
        this.major = major;
        this.minor = minor;
        this.fromPartner = fromPartner;
    }

    /**
     * Sets the class loader the classes of serialized values are loaded
     * through first.
     */
    public void setClassLoader(ClassLoader loader) {
        classLoader = loader;
    }

    /**
     * Marks data written in this process, by a local copy.
     */
    public void setCollocated(boolean collocated) {
        this.collocated = collocated;
    }

    public boolean isCollocated() {
        return collocated;
    }

    public int offset() {
        return pos;
    }

    public void align(int n) {
        // The outer % n adds nothing at an aligned offset. For example, pos 14, origin 5, n 4: (4
        // - 9 % 4) % 4 = 3, so pos becomes 17. There is no bounds check here; need follows.
        pos += (n - (pos - origin) % n) % n;
    }

    private void need(int n) {
        // A negative n comes from an unsigned length of 2^31 or more read as an int.
        if (n < 0 || pos + n > count) {
            throw new MARSHAL("Cannot read " + n + " octets at offset " + pos + " of " + count,
                              1229124870, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    private long get(int n) {
        align(n);
        need(n);
        long v = 0;
        for (int i = 0; i < n; i++) {
            // For little-endian data the octets are taken last first. For example, n 2 and the
            // octets 0x34 0x12 give 0x1234.
            v = (v << 8) | (buf[pos + (littleEndian ? n - 1 - i : i)] & 0xff);
        }
        pos += n;
        // The value fills only the low 8*n bits; callers cast it to their own width.
        return v;
    }

    /** Reads the byte order flag of an encapsulation. */
    public void consumeEndian() {
        // The flag octet is 0 for big-endian and anything else for little-endian.
        littleEndian = read_boolean();
    }

    /**
     * Starts reading an encapsulation: its length and byte order flag.
     */
    public Object beginEncapsulation() {
        int length = read_ulong();
        // The whole encapsulation must be present before any of it is read.
        need(length);
        // The state saves the end, the outer origin and the outer byte order for endEncapsulation.
        int[] state = { pos + length, origin, littleEndian ? 1 : 0 };
        // Alignment counts from the flag octet, offset 0 of the encapsulation, not from its
        // length.
        origin = pos;
        consumeEndian();
        return state;
    }

    /**
     * Moves past the end of the encapsulation.
     */
    public void endEncapsulation(Object encapsulation) {
        int[] state = (int[]) encapsulation;
        // Jumps to the recorded end even if not all of the contents were read.
        pos = state[0];
        origin = state[1];
        littleEndian = state[2] == 1;
    }

    public boolean read_boolean() {
        return read_octet() != 0;
    }

    public byte read_octet() {
        need(1);
        return buf[pos++];
    }

    public char read_char() {
        need(1);
        // Each char is one octet, decoded on its own in the char code set.
        return new String(buf, pos++, 1, charset).charAt(0);
    }

    private void checkWChar() {
        // Only a partner's GIOP 1.0 data is checked; this ORB's own 1.0 data is always read.
        if (major == 1 && minor == 0 && fromPartner && !orb.allowReceivingGiop10Wchars()) {
            throw new MARSHAL("wchar data received with GIOP 1.0", 1229124866,
                              CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public char read_wchar() {
        checkWChar();
        // GIOP 1.2 gives an octet count and UTF-16 octets, unaligned. GIOP 1.0 and 1.1 give one
        // aligned 2-octet unit in the stream's byte order.
        if (minor >= 2) {
            int n = read_octet() & 0xff;
            need(n);
            String s = utf16(pos, n);
            pos += n;
            // Only the first char of the decoded octets is kept.
            return s.charAt(0);
        }
        return (char) get(2);
    }

    /** UTF-16 with an optional byte order mark, big-endian without. */
    private String utf16(int at, int n) {
        // The byte order comes from a byte order mark, not from the stream's flag.
        return new String(buf, at, n, StandardCharsets.UTF_16);
    }

    public short read_short() {
        return (short) get(2);
    }

    public short read_ushort() {
        // Unsigned types are read into signed Java types of the same width, so 0xffff reads as -1.
        return (short) get(2);
    }

    public int read_long() {
        return (int) get(4);
    }

    public int read_ulong() {
        return (int) get(4);
    }

    public long read_longlong() {
        return get(8);
    }

    public long read_ulonglong() {
        return get(8);
    }

    public float read_float() {
        return Float.intBitsToFloat((int) get(4));
    }

    public double read_double() {
        return Double.longBitsToDouble(get(8));
    }

    public String read_string() {
        // The length counts the terminating NUL. For example, "ab" is 3, then 'a', 'b', 0; the NUL
        // is skipped, not decoded.
        int n = read_ulong();
        if (n == 0) {
            return "";
        }
        need(n);
        String s = new String(buf, pos, n - 1, charset);
        pos += n;
        return s;
    }

    public String read_wstring() {
        checkWChar();
        int n = read_ulong();
        // In GIOP 1.2 n counts octets and there is no terminator. In 1.0 and 1.1 it counts wchars
        // including a final 0, which is dropped, so "ab" has n 3.
        if (minor >= 2) {
            need(n);
            String s = utf16(pos, n);
            pos += n;
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            char c = (char) get(2);
            if (i < n - 1) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void read_boolean_array(boolean[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) value[i] = read_boolean();
    }

    public void read_char_array(char[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) value[i] = read_char();
    }

    public void read_wchar_array(char[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) value[i] = read_wchar();
    }

    public void read_octet_array(byte[] value, int offset, int length) {
        // One bounds check covers the whole block; octets are not aligned.
        need(length);
        System.arraycopy(buf, pos, value, offset, length);
        pos += length;
    }

    public void read_short_array(short[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) value[i] = read_short();
    }

    public void read_ushort_array(short[] value, int offset, int length) {
        read_short_array(value, offset, length);
    }

    public void read_long_array(int[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) value[i] = read_long();
    }

    public void read_ulong_array(int[] value, int offset, int length) {
        read_long_array(value, offset, length);
    }

    public void read_longlong_array(long[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) value[i] = read_longlong();
    }

    public void read_ulonglong_array(long[] value, int offset, int length) {
        read_longlong_array(value, offset, length);
    }

    public void read_float_array(float[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) value[i] = read_float();
    }

    public void read_double_array(double[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) value[i] = read_double();
    }

    public TypeCode read_TypeCode() {
        return TypeCodeImpl.read(this);
    }

    public Any read_any() {
        Any any = new AnyImpl(orb);
        any.read_value(this, read_TypeCode());
        return any;
    }

    /**
     * Reads the packed decimal digits of a fixed, up to its sign.
     */
    public BigDecimal read_fixed() {
        StringBuilder digits = new StringBuilder();
        // Two digits per octet, high nibble first; a low nibble of 0xc (plus) or 0xd (minus) ends
        // it. For example, 0x12 0x3d reads as -123. No scale is carried, so the result has scale
        // 0.
        while (true) {
            int b = read_octet() & 0xff;
            digits.append(Character.forDigit(b >> 4, 16));
            int low = b & 0xf;
            if (low == 0xc || low == 0xd) {
                BigInteger v = new BigInteger(digits.toString());
                return new BigDecimal(low == 0xd ? v.negate() : v);
            }
            digits.append(Character.forDigit(low, 16));
        }
    }

    public Serializable read_value() {
        return readValue(null, null, null);
    }

    /**
     * Reads a value whose classes are loaded through the loader of clz
     * first.
     */
    public Serializable read_value(Class clz) {
        return readValue(null, null, clz);
    }

    public Serializable read_value(String repositoryId) {
        return readValue(repositoryId, null, null);
    }

    public Serializable read_value(BoxedValueHelper helper) {
        // The helper's id is used when the value tag carries no repository id.
        return readValue(helper.get_id(), helper, null);
    }

    /**
     * Reads the state of a value that its factory has created.
     */
    public Serializable read_value(Serializable value) {
        ((Streamable) value)._read(this);
        return value;
    }

    /**
     * Reads a value: null, an indirection to a value read before, or a value
     * tag, an optional codebase, its repository ids and its body.
     */
    private Serializable readValue(String repositoryId, BoxedValueHelper helper, Class clz) {
        // Tag 0 is a null value and -1 an indirection; any other tag starts a value.
        int tag = read_long();
        if (tag == 0) {
            return null;
        }
        if (values == null) {
            values = new HashMap<Integer, Object>();
        }
        if (tag == -1) {
            // The indirection offset counts from its own position. For example, a tag at 100 and
            // an offset field at 204 holding -104 give 100.
            int at = pos;
            Object value = values.get(at + read_long());
            if (value == null) {
                throw new MARSHAL("Bad value indirection at " + at, 1229124871,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
            return (Serializable) value;
        }
        // The tag's own offset is the key that later indirections resolve to.
        int at = pos - 4;
        // Only tags from 0x7fffff00 up are read; bit 3, the chunked encoding, is refused.
        if (tag < 0x7fffff00 || (tag & 8) != 0) {
            throw new MARSHAL("Unsupported value tag 0x" + Integer.toHexString(tag), 1229124872,
                              CompletionStatus.COMPLETED_MAYBE);
        }
        // Bit 0 marks a codebase string, which is skipped here; codebase() supplies one when
        // classes are loaded.
        if ((tag & 1) != 0) {
            read_string();
        }
        // Bits 1 and 2: 2 is a single id, 6 a list whose first id is taken, and 0 none, so the
        // caller's id stands.
        if ((tag & 6) == 2) {
            repositoryId = read_string();
        } else if ((tag & 6) == 6) {
            int n = read_long();
            for (int i = 0; i < n; i++) {
                String id = read_string();
                if (i == 0) {
                    repositoryId = id;
                }
            }
        }
        Serializable value;
        if (helper != null) {
            value = helper.read_value(this);
        } else if (CDRWriter.WSTRING_ID.equals(repositoryId)) {
            value = read_wstring();
        } else if (repositoryId != null && repositoryId.startsWith("RMI:")) {
            int n = read_long();
            need(n);
            final String id = repositoryId;
            if (bodies == null) {
                bodies = new ValueBodies(orb);
            }
            value = bodies.read(buf, pos, n, () -> codebase(id),
                                clz == null ? null : clz.getClassLoader(), classLoader);
            // Moves past the whole body, however much of it the object stream consumed.
            pos += n;
        } else {
            ValueFactory factory;
            try {
                factory = orb.lookup_value_factory(repositoryId);
            } catch (BAD_PARAM e) {
                factory = null;
            }
            if (factory == null) {
                throw new MARSHAL("No value factory for " + repositoryId, OMGVMCID.value | 1,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
            value = factory.read_value(this);
        }
        // The value is recorded only after its body is read, so an indirection to it resolves only
        // from then on.
        values.put(at, value);
        return value;
    }

    /**
     * @return the codebase the partner gives for the value's classes, or
     *         null
     */
    protected String codebase(String repositoryId) {
        return null;
    }

    /**
     * Reads the body of a value: its Java serialization. Its classes are
     * loaded through the loader, the context class loader or the codebase;
     * the stubs in it are connected to the ORB, when there is one.
     */
    public static Serializable deserialize(byte[] data, int at, int length, ClassLoader loader,
                                           Supplier<String> codebase, org.omg.CORBA.ORB orb) {
        // A fresh object stream, so the data must start with the stream header. The given loader
        // is tried before the context class loader.
        return new ValueBodies(orb).read(data, at, length, codebase, loader, null);
    }

    /**
     * The Java object stream that reads the bodies of the values of one CDR
     * stream, fed one body at a time in the order they were written, so that
     * objects shared between the values stay shared.
     */
    private static class ValueBodies extends ByteArrayInputStream {

        private final org.omg.CORBA.ORB orb;

        private ObjectInputStream in;

        private ClassLoader[] loaders;

        private Supplier<String> codebase;

        ValueBodies(org.omg.CORBA.ORB orb) {
            // The array is a placeholder; read replaces buf, pos and count before each body.
            super(new byte[0]);
            this.orb = orb;
        }

        /**
         * Reads the body at the offset; its classes are loaded through the
         * loaders given, the context class loader or the codebase.
         */
        Serializable read(byte[] data, int at, int length, Supplier<String> codebase,
                          ClassLoader first, ClassLoader second) {
            // Pointing the inherited fields at the CDR buffer lets the one object stream read each
            // body in place. Its header is read only with the first body, as CDRWriter writes it
            // only once per stream.
            buf = data;
            pos = at;
            count = at + length;
            this.codebase = codebase;
            // First the class's loader, then the one set on the stream, then the context class
            // loader. Null loaders are skipped, and the list is replaced for every body.
            loaders = new ClassLoader[] { first, second,
                                          Thread.currentThread().getContextClassLoader() };
            try {
                if (in == null) {
                    in = new ObjectInputStream(this) {
                        {
                            // Stubs are connected only when there is an ORB to connect them to.
                            enableResolveObject(orb != null);
                        }

                        protected Class resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                            for (ClassLoader l : loaders) {
                                if (l != null) {
                                    try {
                                        return Class.forName(desc.getName(), false, l);
                                    } catch (ClassNotFoundException e) {
                                        // try the next loader
                                    }
                                }
                            }
                            try {
                                return super.resolveClass(desc);
                            } catch (ClassNotFoundException e) {
                                // The codebase is asked for only after every loader has failed; a
                                // null or empty one rethrows.
                                String url = ValueBodies.this.codebase == null ? null
                                             : ValueBodies.this.codebase.get();
                                if (url == null || url.length() == 0) {
                                    throw e;
                                }
                                return RMIClassLoader.loadClass(url, desc.getName());
                            }
                        }

                        protected Object resolveObject(Object obj) throws IOException {
                            // Each stub is connected to the ORB as it is read.
                            if (obj instanceof javax.rmi.CORBA.Stub) {
                                ((javax.rmi.CORBA.Stub) obj).connect(orb);
                            }
                            return obj;
                        }
                    };
                }
                // The object stream outlives one body, so later bodies can refer back to objects
                // of earlier ones.
                return (Serializable) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                MARSHAL m = new MARSHAL("Cannot read a value: " + e, 1229124873,
                                        CompletionStatus.COMPLETED_MAYBE);
                m.initCause(e);
                throw m;
            }
        }
    }

    public Object read_abstract_interface() {
        // The flag comes first: true for an IOR, false for a value.
        return read_boolean() ? read_Object() : read_value();
    }

    public Object read_abstract_interface(Class clz) {
        return read_boolean() ? read_Object() : read_value(clz);
    }

    /**
     * Reads an IOR: the servant itself if it is connected to this ORB, else
     * a reference.
     */
    public org.omg.CORBA.Object read_Object() {
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(this);
        if (ior.isNull()) {
            return null;
        }
        // An IOR without a profile skips the local lookup.
        org.omg.CORBA.Object local = ior.getProfile() == null ? null
            : orb.lookupLocalObject(null, null, ior, ior.getProfile().getObjectKeyObject());
        return local != null ? local : orb.IORToObject(ior);
    }

    /**
     * Reads an IOR as read_Object does and gives it back as the class: a stub
     * class is made and given the reference's delegate; for an interface,
     * the stub that Utility.loadStub finds for it.
     */
    public org.omg.CORBA.Object read_Object(Class clz) {
        org.omg.CORBA.Object ref = read_Object();
        if (ref == null) {
            return null;
        }
        try {
            // An interface gets the stub found for it, a class a new instance by its no-argument
            // constructor. Either way it takes over the reference's delegate.
            Object stub = clz.isInterface()
                ? Utility.loadStub(ref, clz, clz.getClassLoader(), null, false)
                : clz.getDeclaredConstructor().newInstance();
            ((ObjectImpl) stub)._set_delegate(((ObjectImpl) ref)._get_delegate());
            return (org.omg.CORBA.Object) stub;
        } catch (ReflectiveOperationException | RuntimeException e) {
            MARSHAL m = new MARSHAL("Cannot read a reference as " + clz.getName() + ": " + e,
                                    1229124878, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(e);
            throw m;
        }
    }
}
