package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Reads CDR data from a byte array, in either byte order.
 */
public abstract class CDRReader extends org.omg.CORBA_2_3.portable.InputStream {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public void setClassLoader(ClassLoader loader) { throw new NO_IMPLEMENT(); }
    public void setCollocated(boolean collocated) { throw new NO_IMPLEMENT(); }
    public boolean read_boolean() { throw new NO_IMPLEMENT(); }
    public char read_char() { throw new NO_IMPLEMENT(); }
    public char read_wchar() { throw new NO_IMPLEMENT(); }
    public byte read_octet() { throw new NO_IMPLEMENT(); }
    public short read_short() { throw new NO_IMPLEMENT(); }
    public short read_ushort() { throw new NO_IMPLEMENT(); }
    public int read_long() { throw new NO_IMPLEMENT(); }
    public int read_ulong() { throw new NO_IMPLEMENT(); }
    public long read_longlong() { throw new NO_IMPLEMENT(); }
    public long read_ulonglong() { throw new NO_IMPLEMENT(); }
    public float read_float() { throw new NO_IMPLEMENT(); }
    public double read_double() { throw new NO_IMPLEMENT(); }
    public String read_string() { throw new NO_IMPLEMENT(); }
    public String read_wstring() { throw new NO_IMPLEMENT(); }
    public void read_boolean_array(boolean[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_char_array(char[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_wchar_array(char[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_octet_array(byte[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_short_array(short[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_ushort_array(short[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_long_array(int[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_ulong_array(int[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_longlong_array(long[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_ulonglong_array(long[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_float_array(float[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public void read_double_array(double[] a, int b, int c) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object read_Object() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode read_TypeCode() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any read_any() { throw new NO_IMPLEMENT(); }
}
