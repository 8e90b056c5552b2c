package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.SequentialByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.IdentityHashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

/**
 * Writes CDR data, big-endian, into a SequentialByteBuffer. Alignment
 * counts from the start of the stream or of the encapsulation being
 * written; encapsulation lengths are filled in through buffer Positions.
 */
public abstract class CDRWriter extends org.omg.CORBA_2_3.portable.OutputStream {

    /** The repository id of a String written as a value. */
    public static final String WSTRING_ID = "IDL:omg.org/CORBA/WStringValue:1.0";

    protected final ORB orb;

    protected SequentialByteBuffer buffer;

    private final BufferPool pool;

    protected byte major;

    protected byte minor;

    /** Where alignment counts from. */
    private int origin = 0;

    private int charCodeSet;

    private int wcharCodeSet;

    private Charset charset;

    private int partnerVersion;

    private byte streamFormatVersion = 1;

    /** The values written so far, with the offsets of their tags. */
    private Map<Object, Integer> values;

    /** The Java object stream the bodies of the values are written with. */
    private ValueBodies bodies;

    /**
     * Reused by every put.
     */
    private final byte[] scratch = new byte[8];

    protected CDRWriter(ORB orb, byte major, byte minor) {
        this.orb = orb;
        this.major = major;
        this.minor = minor;
        pool = orb.getBufferPool();
        // A pooled buffer goes back to the pool only through releaseBuffer.
        buffer = pool != null ? pool.getBuffer()
                 : new SequentialByteBuffer(getDefaultBufferSize());
        setCodeSets(orb.getCharEncoding(), orb.getWCharEncoding());
        partnerVersion = orb.getPartnerVersion();
    }

    /**
     * @return the size of the buffers a stream starts with, which is also
     *         the default fragment size
     */
    public static int getDefaultBufferSize() {
        return 1024;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /**
     * Sets the char and wchar code sets, as OSF registry values.
     */
    public void setCodeSets(int charCodeSet, int wcharCodeSet) {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
        // The wchar code set is only kept for create_input_stream; wchar data is always written as
        // UTF-16.
        charset = Charset.forName(CodeSetMapping.mapToJavaEncoding(charCodeSet));
    }

    /**
     * Sets the packed version of the partner ORB the data is for; a 1.1
     * partner gets the repository ids of values without their serial
     * version UID.
     */
    public void setPartnerVersion(int version) {
        partnerVersion = version;
    }

    /**
     * Sets the stream format version of custom marshalled values. Values are
     * written as their Java serialization, whose format has no versions, so
     * the version is only kept for the partner to read.
     */
    public void setStreamFormatVersion(byte version) {
        streamFormatVersion = version;
    }

    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    /**
     * @return the offset of the next write from the start of the stream
     */
    public int offset() {
        return buffer.getWriteOffset();
    }

    /**
     * Pads with zero octets to a multiple of n from the alignment origin.
     */
    public void align(int n) {
        // The outer % n pads nothing at an aligned offset. For example, offset 14, origin 5, n 4
        // writes 3 zero octets.
        for (int pad = (n - (offset() - origin) % n) % n; pad > 0; pad--) {
            buffer.write((byte) 0);
        }
    }

    private void put(long v, int n) {
        align(n);
        for (int i = 0; i < n; i++) {
            // Big-endian, most significant octet first, and only the low n octets. For example,
            // 0x1234 with n 2 gives 0x12 0x34.
            scratch[i] = (byte) (v >>> (8 * (n - 1 - i)));
        }
        buffer.write(scratch, 0, n);
    }

    /** Writes the byte order flag: this stream is big-endian. */
    public void putEndian() {
        // false is 0, big-endian, and must match put.
        write_boolean(false);
    }

    /**
     * Starts an encapsulation: a length, then the byte order flag, from
     * which alignment counts until endEncapsulation.
     */
    public Object beginEncapsulation() {
        // Aligned before the position is taken, so the placeholder sits where endEncapsulation
        // writes the length.
        align(4);
        ByteBuffer.Position length = buffer.getWritePosition();
        write_long(0);
        // The length and the alignment origin both count from just after the length field, the
        // flag included.
        int[] state = { offset(), origin };
        origin = offset();
        putEndian();
        return new Object[] { length, state };
    }

    public void endEncapsulation(Object encapsulation) {
        Object[] e = (Object[]) encapsulation;
        int[] state = (int[]) e[1];
        // For example, a length field at 20 and the end at 31 give 31 - 24 = 7.
        int length = offset() - state[0];
        // Big-endian, as the flag written at the start says.
        byte[] b = { (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8),
                     (byte) length };
        buffer.write(b, 0, 4, (ByteBuffer.Position) e[0]);
        origin = state[1];
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    /**
     * Gives the buffer back; the stream is not used afterwards.
     */
    public void releaseBuffer() {
        // Emptied before pooling, so the next stream starts with no data.
        buffer.reset();
        if (pool != null) {
            pool.releaseBuffer(buffer);
        }
    }

    /**
     * Writes one piece of the octets of a sequence whose length has been
     * written; first tells whether it is the first piece, remaining how
     * many octets are left including this piece.
     */
    public void writeOctetArrayPiece(byte[] data, int offset, int length, boolean first,
                                     int remaining) {
        // first and remaining are not used here; the octets are written as they come.
        buffer.write(data, offset, length);
    }

    public void write_boolean(boolean value) {
        buffer.write(value ? (byte) 1 : (byte) 0);
    }

    public void write_octet(byte value) {
        buffer.write(value);
    }

    public void write_char(char value) {
        byte[] b = String.valueOf(value).getBytes(charset);
        // A char that is not exactly one octet in the char code set is refused; in UTF-8, for
        // example, anything above 0x7f.
        if (b.length != 1) {
            throw new DATA_CONVERSION("char " + (int) value + " is not one octet in " + charset,
                                      1229124865, CompletionStatus.COMPLETED_NO);
        }
        buffer.write(b[0]);
    }

    private void checkWChar() {
        // Whether GIOP 1.0 wchars may be sent is this ORB's own setting.
        if (major == 1 && minor == 0 && !orb.allowSendingGiop10Wchars()) {
            throw new MARSHAL("wchar data cannot be sent with GIOP 1.0", 1229124866,
                              CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * A wchar is UTF-16, big-endian: in GIOP 1.2 its octets follow their
     * count, in GIOP 1.0 and 1.1 it is an aligned ushort.
     */
    public void write_wchar(char value) {
        checkWChar();
        if (minor >= 2) {
            // The count is always 2, since one char is one UTF-16 unit; it is unaligned.
            buffer.write((byte) 2);
            buffer.write((byte) (value >>> 8));
            buffer.write((byte) value);
        } else {
            put(value, 2);
        }
    }

    public void write_short(short value) {
        put(value, 2);
    }

    public void write_ushort(short value) {
        put(value, 2);
    }

    public void write_long(int value) {
        put(value, 4);
    }

    public void write_ulong(int value) {
        put(value, 4);
    }

    public void write_longlong(long value) {
        put(value, 8);
    }

    public void write_ulonglong(long value) {
        put(value, 8);
    }

    public void write_float(float value) {
        put(Float.floatToIntBits(value), 4);
    }

    public void write_double(double value) {
        put(Double.doubleToLongBits(value), 8);
    }

    public void write_string(String value) {
        if (value == null) {
            throw new BAD_PARAM("null string", 1229124867, CompletionStatus.COMPLETED_NO);
        }
        // Null is refused before anything is written.
        byte[] b = value.getBytes(charset);
        // The length counts the terminating NUL. For example, "ab" is 3, then 'a', 'b', 0.
        write_ulong(b.length + 1);
        buffer.write(b, 0, b.length);
        buffer.write((byte) 0);
    }

    /**
     * In GIOP 1.2 a wstring is its length in octets and its UTF-16 octets;
     * in GIOP 1.0 and 1.1, its length in wchars and its wchars, the last 0.
     */
    public void write_wstring(String value) {
        if (value == null) {
            throw new BAD_PARAM("null wstring", 1229124867, CompletionStatus.COMPLETED_NO);
        }
        checkWChar();
        int n = value.length();
        if (minor >= 2) {
            // For example, "ab" is 4 octets in GIOP 1.2, and 3 wchars with the final 0 in 1.0 and
            // 1.1.
            write_ulong(2 * n);
        } else {
            write_ulong(n + 1);
        }
        for (int i = 0; i < n; i++) {
            put(value.charAt(i), 2);
        }
        if (minor < 2) {
            put(0, 2);
        }
    }

    public void write_boolean_array(boolean[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) write_boolean(value[i]);
    }

    public void write_char_array(char[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) write_char(value[i]);
    }

    public void write_wchar_array(char[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) write_wchar(value[i]);
    }

    public void write_octet_array(byte[] value, int offset, int length) {
        // Octets need no alignment.
        buffer.write(value, offset, length);
    }

    public void write_short_array(short[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) write_short(value[i]);
    }

    public void write_ushort_array(short[] value, int offset, int length) {
        write_short_array(value, offset, length);
    }

    public void write_long_array(int[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) write_long(value[i]);
    }

    public void write_ulong_array(int[] value, int offset, int length) {
        write_long_array(value, offset, length);
    }

    public void write_longlong_array(long[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) write_longlong(value[i]);
    }

    public void write_ulonglong_array(long[] value, int offset, int length) {
        write_longlong_array(value, offset, length);
    }

    public void write_float_array(float[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) write_float(value[i]);
    }

    public void write_double_array(double[] value, int offset, int length) {
        for (int i = offset; i < offset + length; i++) write_double(value[i]);
    }

    public void write_TypeCode(TypeCode value) {
        ((TypeCodeImpl) value).write(this);
    }

    public void write_any(Any value) {
        write_TypeCode(value.type());
        value.write_value(this);
    }

    public void write_fixed(BigDecimal value) {
        BigInteger unscaled = value.unscaledValue();
        // The digit count is that of the unscaled value, and the scale is not written. For
        // example, 12.5 is written as 125.
        writeFixed(unscaled, unscaled.abs().toString().length());
    }

    /**
     * Writes a fixed of the given digits and scale: packed decimal digits,
     * then the sign.
     */
    public void write_fixed(BigDecimal value, short digits, short scale) {
        // Excess fraction digits are dropped toward zero. For example, 1.239 with scale 2 becomes
        // 123.
        BigInteger unscaled = value.setScale(scale, RoundingMode.DOWN).unscaledValue();
        if (unscaled.abs().toString().length() > digits) {
            throw new DATA_CONVERSION(value + " has more than " + digits + " digits",
                                      1229124868, CompletionStatus.COMPLETED_NO);
        }
        writeFixed(unscaled, digits);
    }

    private void writeFixed(BigInteger unscaled, int digits) {
        StringBuilder s = new StringBuilder(unscaled.abs().toString());
        // Leading zeros make at least the given digits and an odd count, so the digits and the
        // sign nibble fill whole octets. For example, -123 gives 0x12 0x3d, and 12 with 2 digits
        // gives 0x01 0x2c.
        while (s.length() < digits || s.length() % 2 == 0) {
            s.insert(0, '0');
        }
        s.append(unscaled.signum() < 0 ? 'd' : 'c');
        for (int i = 0; i < s.length(); i += 2) {
            buffer.write((byte) Integer.parseInt(s.substring(i, i + 2), 16));
        }
    }

    public void write_value(Serializable value) {
        writeValue(value, null, null);
    }

    public void write_value(Serializable value, Class clz) {
        // clz is not used; the repository id comes from the value.
        writeValue(value, null, null);
    }

    public void write_value(Serializable value, String repositoryId) {
        writeValue(value, repositoryId, null);
    }

    public void write_value(Serializable value, BoxedValueHelper helper) {
        writeValue(value, helper.get_id(), helper);
    }

    /**
     * Writes a value: null, an indirection to the same value written before,
     * or a value tag, its repository id and its body.
     */
    private void writeValue(Serializable value, String repositoryId, BoxedValueHelper helper) {
        if (value == null) {
            write_long(0);
            return;
        }
        if (values == null) {
            values = new IdentityHashMap<Object, Integer>();
        }
        Integer at = values.get(value);
        if (at != null) {
            // The offset counts from the offset field itself, which is already aligned. For
            // example, a tag at 100 and the field at 204 give -104, as CDRReader resolves it.
            write_long(-1);
            write_long(at - offset());
            return;
        }
        // Aligned before recording, so the recorded offset is the tag's, not the padding's.
        align(4);
        // Recorded before the body, so the value reached again while its body is written becomes
        // an indirection.
        values.put(value, offset());
        // A value tag with one repository id, no codebase and no chunking, per the bits CDRReader
        // reads.
        write_long(0x7fffff02);
        if (helper != null) {
            write_string(repositoryId);
            helper.write_value(this, value);
        } else if (value instanceof String) {
            // A String is sent as a WStringValue box; CDRReader reads it back as a wstring.
            write_string(WSTRING_ID);
            write_wstring((String) value);
        } else if (value instanceof StreamableValue) {
            // The first truncatable id is the most derived.
            write_string(repositoryId != null ? repositoryId
                         : ((ValueBase) value)._truncatable_ids()[0]);
            ((StreamableValue) value)._write(this);
        } else {
            write_string(repositoryId != null ? repositoryId : repositoryIdOf(value.getClass()));
            if (bodies == null) {
                bodies = new ValueBodies();
            }
            byte[] body = bodies.write(value);
            // Length-prefixed, as CDRReader expects for RMI: ids.
            write_long(body.length);
            buffer.write(body, 0, body.length);
        }
    }

    private String repositoryIdOf(Class c) {
        String id = RepositoryId.createForAnyType(c);
        if (PartnerVersionUtil.useOldRepID(PartnerVersionUtil.unpackMajor(partnerVersion),
                                           PartnerVersionUtil.unpackMinor(partnerVersion))) {
            // Keeps "RMI:", the class name, ':' and the 16-digit hash, and drops the ':' and
            // serial version UID that follow.
            id = id.substring(0, "RMI:".length() + c.getName().length() + 17);
        }
        return id;
    }

    /**
     * @return the body of a value that is neither a String nor a
     *         StreamableValue: its Java serialization
     */
    public static byte[] serialize(Serializable value) {
        // A fresh object stream, so the bytes start with its header, as CDRReader.deserialize
        // expects.
        return new ValueBodies().write(value);
    }

    /**
     * The bytes of the Java object stream that writes the bodies of the
     * values of one CDR stream, so that objects shared between the values
     * stay shared.
     */
    private static class ValueBodies extends ByteArrayOutputStream {

        private ObjectOutputStream out;

        /**
         * @return the bytes the value's serialization adds to the object
         *         stream, the first time with the stream's header
         */
        byte[] write(Serializable value) {
            try {
                if (out == null) {
                    // The stream header goes only into the first body; later bodies rely on the
                    // reader using one object stream in the same order.
                    out = new ObjectOutputStream(this);
                }
                out.writeObject(value);
                out.flush();
                byte[] body = toByteArray();
                // Clears only the collected bytes, not the object stream's handles, so later
                // values can refer back to objects already written.
                reset();
                return body;
            } catch (IOException e) {
                MARSHAL m = new MARSHAL("Cannot serialize " + value.getClass().getName() + ": " + e,
                                        1229124869, CompletionStatus.COMPLETED_NO);
                m.initCause(e);
                throw m;
            }
        }
    }

    /**
     * An object reference is written as true and its IOR, anything else as
     * false and a value.
     */
    public void write_abstract_interface(Object value) {
        boolean objref = value instanceof org.omg.CORBA.Object;
        write_boolean(objref);
        if (objref) {
            write_Object((org.omg.CORBA.Object) value);
        } else {
            write_value((Serializable) value);
        }
    }

    /**
     * @return a stream that reads what has been written
     */
    public org.omg.CORBA.portable.InputStream create_input_stream() {
        byte[] data = toByteArray();
        // Big-endian, as this writer always is, with the same version and code sets.
        CDRInputStream in = new CDRInputStream(orb, data, data.length, false, major, minor);
        in.setCodeSets(charCodeSet, wcharCodeSet);
        return in;
    }

    /**
     * Writes the object's IOR, connecting it to the ORB if need be.
     */
    public void write_Object(org.omg.CORBA.Object value) {
        (value == null ? com.ibm.rmi.IOR.NULL : (com.ibm.rmi.IOR) orb.objectToIOR(value)).write(this);
    }
}
