package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Writes CDR data into a SequentialByteBuffer.
 */
public abstract class CDRWriter extends org.omg.CORBA_2_3.portable.OutputStream {

    /**
     * @return the size of the buffers a stream starts with, which is also
     *         the default fragment size
     */
    public static int getDefaultBufferSize() {
        return 1024;
    }

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public void setCodeSets(int charCodeSet, int wcharCodeSet) { throw new NO_IMPLEMENT(); }
    public void setPartnerVersion(int version) { throw new NO_IMPLEMENT(); }
    public void setStreamFormatVersion(byte version) { throw new NO_IMPLEMENT(); }
    public void writeOctetArrayPiece(byte[] data, int offset, int length, boolean first, int remaining) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.portable.InputStream create_input_stream() { throw new NO_IMPLEMENT(); }
    public void write_boolean(boolean a) { throw new NO_IMPLEMENT(); }
    public void write_char(char a) { throw new NO_IMPLEMENT(); }
    public void write_wchar(char a) { throw new NO_IMPLEMENT(); }
    public void write_octet(byte a) { throw new NO_IMPLEMENT(); }
    public void write_short(short a) { throw new NO_IMPLEMENT(); }
    public void write_ushort(short a) { throw new NO_IMPLEMENT(); }
    public void write_long(int a) { throw new NO_IMPLEMENT(); }
    public void write_ulong(int a) { throw new NO_IMPLEMENT(); }
    public void write_longlong(long a) { throw new NO_IMPLEMENT(); }
    public void write_ulonglong(long a) { throw new NO_IMPLEMENT(); }
    public void write_float(float a) { throw new NO_IMPLEMENT(); }
    public void write_double(double a) { throw new NO_IMPLEMENT(); }
    public void write_string(String a) { throw new NO_IMPLEMENT(); }
    public void write_wstring(String a) { throw new NO_IMPLEMENT(); }
    public void write_boolean_array(boolean[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_char_array(char[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_wchar_array(char[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_octet_array(byte[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_short_array(short[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_ushort_array(short[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_long_array(int[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_ulong_array(int[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_longlong_array(long[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_ulonglong_array(long[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_float_array(float[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_double_array(double[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void write_Object(org.omg.CORBA.Object a) { throw new NO_IMPLEMENT(); }
    public void write_TypeCode(org.omg.CORBA.TypeCode a) { throw new NO_IMPLEMENT(); }
    public void write_any(org.omg.CORBA.Any a) { throw new NO_IMPLEMENT(); }
}
