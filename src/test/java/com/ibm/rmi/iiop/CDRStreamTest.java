/*
 * Checks that the ORB's CDR output and input streams round-trip primitives, strings, arrays,
 * fixed-point numbers, TypeCodes and values, lay out encapsulations byte by byte, and raise
 * MARSHAL on short or unencodable data. Most tests write through a stream from the shared ORB and
 * read back through the input stream that output creates, so reads must follow the exact order of
 * the writes. Reading a value also depends on the factory registered for Point and on the class
 * passed to the reader.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.TestORBs;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class CDRStreamTest {

    /**
     * One ORB serves every test and is destroyed once after the class, so the Point factory
     * registered on it by the first test stays for the others.
     */
    static final com.ibm.CORBA.iiop.ORB orb = TestORBs.init();

    @AfterClass
    public static void destroy() {
        orb.destroy();
    }

    public static class Point implements StreamableValue {
        int x;
        /**
         * A Point written as a value carries this repository id, which is how the reader finds the
         * factory registered for it.
         */
        public String[] _truncatable_ids() { return new String[] { "IDL:test/Point:1.0" }; }
        public void _write(org.omg.CORBA.portable.OutputStream out) { out.write_long(x); }
        public void _read(org.omg.CORBA.portable.InputStream in) { x = in.read_long(); }
        public TypeCode _type() { return null; }
    }

    static class Node implements Serializable {
        /**
         * A list rather than a plain field lets a node hold itself, a cycle the value encoding
         * must keep.
         */
        List<Node> links = new ArrayList<Node>();
    }

    @Test
    public void whatIsWrittenIsReadBack() throws Exception {
        // The factory hands a fresh Point to read_value, which fills it through _read, so the
        // value comes back with its x.
        orb.register_value_factory("IDL:test/Point:1.0",
            (ValueFactory) in -> in.read_value(new Point()));
        Point point = new Point();
        point.x = -9;
        Node node = new Node();
        // The node links to itself, so reading it back must restore a reference to the same
        // object, not a copy.
        node.links.add(node);

        OutputStream out = (OutputStream) orb.create_output_stream();
        out.write_boolean(true);
        out.write_char('z');
        out.write_wchar('\u20ac');
        out.write_octet((byte) -2);
        out.write_short((short) -3);
        out.write_ushort((short) 65000);
        out.write_long(Integer.MIN_VALUE);
        out.write_ulonglong(-1L);
        out.write_float(1.25f);
        out.write_double(-2.5e300);
        out.write_string("l\u00e4nge");
        out.write_wstring("\u4e2d\u6587");
        // Offset 1 and length 2 write only the elements 2 and 3, which is what the read below
        // expects.
        out.write_long_array(new int[] { 1, 2, 3 }, 1, 2);
        out.write_octet_array(new byte[] { 9, 8 }, 0, 2);
        out.write_fixed(new BigDecimal("-123.45"));
        out.write_TypeCode(orb.create_string_tc(4));
        out.write_value(null);
        out.write_value(point);
        // Writing the same node twice lets the second write refer back to the first; the reads
        // below must return the identical object.
        out.write_value(node);
        out.write_value(node);
        out.write_value("text");
        out.write_abstract_interface(point);
        com.ibm.rmi.util.buffer.SequentialByteBuffer pieces =
            new com.ibm.rmi.util.buffer.SequentialByteBuffer(1024);
        // 3000 bytes is more than the 1024 passed to the buffer's constructor, and the last byte
        // is set to 5 so a lost or shifted tail fails the comparison.
        byte[] many = new byte[3000];
        many[2999] = 5;
        pieces.write(many, 0, many.length);
        pieces.flushTo(out);

        InputStream in = (InputStream) out.create_input_stream();
        assertTrue(in.read_boolean());
        assertEquals('z', in.read_char());
        assertEquals('\u20ac', in.read_wchar());
        assertEquals(-2, in.read_octet());
        assertEquals(-3, in.read_short());
        // read_ushort returns a short, so 65000 arrives as 65000 - 65536 = -536; masking with
        // 0xffff gives 65000 back.
        assertEquals(65000, in.read_ushort() & 0xffff);
        assertEquals(Integer.MIN_VALUE, in.read_long());
        assertEquals(-1L, in.read_ulonglong());
        assertEquals(1.25f, in.read_float(), 0);
        assertEquals(-2.5e300, in.read_double(), 0);
        assertEquals("l\u00e4nge", in.read_string());
        assertEquals("\u4e2d\u6587", in.read_wstring());
        int[] longs = new int[2];
        in.read_long_array(longs, 0, 2);
        assertArrayEquals(new int[] { 2, 3 }, longs);
        byte[] octets = new byte[2];
        in.read_octet_array(octets, 0, 2);
        assertArrayEquals(new byte[] { 9, 8 }, octets);
        // The assertion expects the digits of -123.45 back without their scale, as -12345.
        assertEquals(new BigDecimal("-12345"), in.read_fixed());
        assertEquals(4, ((com.ibm.rmi.corba.TypeCodeImpl) in.read_TypeCode()).length());
        assertNull(in.read_value());
        assertEquals(-9, ((Point) in.read_value()).x);
        Node first = (Node) in.read_value();
        assertSame(first, first.links.get(0));
        assertSame(first, in.read_value());
        assertEquals("text", in.read_value());
        assertEquals(-9, ((Point) in.read_abstract_interface()).x);
        // The buffer's bytes are expected to follow a long count, read here to size the array.
        byte[] back = new byte[in.read_long()];
        in.read_octet_array(back, 0, back.length);
        assertArrayEquals(many, back);
    }

    @Test
    public void aLittleEndianEncapsulationIsReadBack() {
        // Length 10 (big-endian), then the encapsulation: flag 1 for little-endian, three pads so
        // the ulong sits at offset 4, 0x12345678 stored low byte first, then short 3; 1 + 3 + 4 +
        // 2 is 10, and 'h', 'i' after it belong to the outer stream.
        byte[] data = { 0, 0, 0, 10, 1, 0, 0, 0, 0x78, 0x56, 0x34, 0x12, 3, 0, 'h', 'i' };
        CDRInputStream in = new CDRInputStream(orb, data, data.length);
        Object encapsulation = in.beginEncapsulation();
        assertEquals(0x12345678, in.read_ulong());
        assertEquals(3, in.read_short());
        in.endEncapsulation(encapsulation);
        assertEquals("hi", new String(new byte[] { in.read_octet(), in.read_octet() }));

        CDROutputStream out = new CDROutputStream(orb);
        out.write_octet((byte) 7);
        Object e = out.beginEncapsulation();
        out.write_long(5);
        out.endEncapsulation(e);
        // Octet 7, three pads to align the length, length 8, then the encapsulation's own flag 0
        // for big-endian, three pads and the long 5; 1 + 3 + 4 is the 8.
        assertArrayEquals(new byte[] { 7, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 5 },
                          out.toByteArray());
    }

    @Test
    public void truncatedOrForbiddenDataRaisesMarshal() {
        // The string claims 9 bytes but only 2 follow, so read_string must fail rather than read
        // past the end.
        byte[] data = { 0, 0, 0, 9, 'a', 'b' };
        try {
            new CDRInputStream(orb, data, data.length).read_string();
            fail();
        } catch (MARSHAL expected) {
        }
        try {
            // With the length limited to 2, a 4-byte long cannot be read.
            new CDRInputStream(orb, data, 2).read_long();
            fail();
        } catch (MARSHAL expected) {
        }
        try {
            // A stream built with 1 and 0 must refuse wchar with MARSHAL, as the failure message
            // states.
            new CDROutputStream(orb, 1, 0).write_wchar('x');
            fail("GIOP 1.0 has no wchar");
        } catch (MARSHAL expected) {
        }
        try {
            ((OutputStream) orb.create_output_stream()).write_value(new Object[] { new Object() });
            fail("an Object is not serializable");
        } catch (MARSHAL expected) {
        }
    }

    @Test
    public void aValueIsReadThroughTheLoaderOfTheClassGiven() throws Exception {
        URL classes = Node.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent this loader defines its own Node from the same class location, a
        // Class distinct from the test's Node, so the asserts can tell which loader the reader
        // used.
        try (URLClassLoader other = new URLClassLoader(new URL[] { classes }, null)) {
            Constructor<?> node = other.loadClass(Node.class.getName()).getDeclaredConstructor();
            node.setAccessible(true);
            OutputStream out = (OutputStream) orb.create_output_stream();
            out.write_value((Serializable) node.newInstance());
            out.write_abstract_interface(node.newInstance());
            InputStream in = (InputStream) out.create_input_stream();
            // The constructor's declaring class is the other loader's Node, passed to both reads
            // as the expected type.
            Class c = node.getDeclaringClass();
            assertSame(other, in.read_value(c).getClass().getClassLoader());
            assertSame(other, in.read_abstract_interface(c).getClass().getClassLoader());
        }
    }

    @Test
    public void aValueWithNoFactoryRaisesMarshal() {
        OutputStream out = (OutputStream) orb.create_output_stream();
        // No factory is registered for this repository id, so reading must fail; the test pins
        // both the minor code and COMPLETED_MAYBE.
        out.write_value(new Point(), "IDL:test/Unknown:1.0");
        try {
            ((InputStream) out.create_input_stream()).read_value();
            fail();
        } catch (MARSHAL e) {
            assertEquals(0x4f4d0001, e.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
        }
    }
}
