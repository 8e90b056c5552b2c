/*
 * Checks TypeCode construction, queries and CDR round trips for each kind built here, including
 * recursive and compact forms. It also checks Any behaviour: unmarshalling a struct or union from
 * a raw stream, re-marshalling at a shifted offset, nesting, wide strings, type-checked extraction
 * and a byte array value. Values are built by writing fields to an output stream in member order
 * and reading them into an Any with read_value and a TypeCode.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.TestORBs;

import org.junit.AfterClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

public class TypeCodeAndAnyTest {

    static final org.omg.CORBA.ORB orb = TestORBs.init();

    @AfterClass
    public static void destroy() {
        orb.destroy();
    }

    static TypeCode tc(TCKind kind) {
        return orb.get_primitive_tc(kind);
    }

    /** union U switch (long) { case 1: string a; default: double b; } */
    static TypeCode union() {
        // Label 1 selects member a. An octet 0 label marks the default member in create_union_tc,
        // so b, at index 1, is the default branch.
        Any one = orb.create_any();
        one.insert_long(1);
        Any dflt = orb.create_any();
        dflt.insert_octet((byte) 0);
        return orb.create_union_tc("IDL:U:1.0", "U", tc(TCKind.tk_long), new UnionMember[] {
            new UnionMember("a", one, tc(TCKind.tk_string), null),
            new UnionMember("b", dflt, tc(TCKind.tk_double), null) });
    }

    /**
     * Marshals a TypeCode and reads it back through the same ORB, so the tests can compare after
     * CDR and observe the reader's caching.
     */
    static TypeCode roundTrip(TypeCode tc) {
        OutputStream out = orb.create_output_stream();
        out.write_TypeCode(tc);
        return out.create_input_stream().read_TypeCode();
    }

    @Test
    public void typeCodesAnswerAsBuilt() throws Exception {
        TypeCode seq = orb.create_sequence_tc(5, tc(TCKind.tk_long));
        TypeCode struct = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("s", tc(TCKind.tk_string), null),
            new StructMember("q", seq, null) });
        TypeCode union = union();
        TypeCode value = orb.create_value_tc("IDL:V:1.0", "V", (short) 0, null, new ValueMember[] {
            new ValueMember("x", "", "", "", tc(TCKind.tk_short), null, (short) 1) });
        // The order matters: the assertions below use all[5], the alias of struct, and all[13],
        // the fixed type with scale 2.
        TypeCode[] all = {
            struct, union, value, seq,
            orb.create_enum_tc("IDL:E:1.0", "E", new String[] { "X", "Y" }),
            orb.create_alias_tc("IDL:A:1.0", "A", struct),
            orb.create_exception_tc("IDL:X:1.0", "X", new StructMember[0]),
            orb.create_interface_tc("IDL:I:1.0", "I"),
            orb.create_string_tc(7), orb.create_wstring_tc(0),
            orb.create_array_tc(3, tc(TCKind.tk_octet)),
            orb.create_native_tc("IDL:N:1.0", "N"),
            orb.create_abstract_interface_tc("IDL:AI:1.0", "AI"),
            orb.create_fixed_tc((short) 5, (short) 2),
            orb.create_value_box_tc("IDL:B:1.0", "B", tc(TCKind.tk_wstring)),
            tc(TCKind.tk_any), tc(TCKind.tk_TypeCode) };
        for (TypeCode t : all) {
            TypeCode back = roundTrip(t);
            // The kind's numeric value in the message identifies which TypeCode failed the round
            // trip.
            assertTrue(t.kind().value() + " after CDR", back.equal(t));
        }
        assertSame(roundTrip(struct), roundTrip(struct));  // the ORB's TypeCode cache
        assertEquals("q", struct.member_name(1));
        // Member 1 is the sequence bounded at 5, so its length is 5.
        assertEquals(5, struct.member_type(1).length());
        assertEquals(1, union.default_index());
        assertEquals(1, union.member_label(0).extract_long());
        assertEquals(1, value.member_visibility(0));
        assertNull(value.concrete_base_type());
        assertEquals(2, all[13].fixed_scale());
        // An alias is equivalent to the type it names but not equal to it.
        assertTrue(all[5].equivalent(struct));
        assertFalse(all[5].equal(struct));
        // The compact form drops member names, so member 0 is named "" and the TypeCode is still
        // equivalent but no longer equal.
        TypeCode compact = struct.get_compact_typecode();
        assertEquals("", compact.member_name(0));
        assertTrue(compact.equivalent(struct));
        assertFalse(compact.equal(struct));

        // The recursive placeholder refers to the enclosing struct by its id. Once embedded, the
        // sequence's content type reports tk_struct.
        TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] {
            new StructMember("kids", orb.create_sequence_tc(0,
                orb.create_recursive_tc("IDL:Node:1.0")), null) });
        assertEquals(TCKind.tk_struct, node.member_type(0).content_type().kind());
        TypeCode back = roundTrip(node);
        // After unmarshalling, the inner reference is the very TypeCode object that contains it,
        // which forms a cycle.
        assertSame(back, back.member_type(0).content_type());
        assertTrue(back.equal(node));
    }

    @Test
    public void operationsOfOtherKindsRaiseBadKindAndBounds() throws Exception {
        try {
            tc(TCKind.tk_long).member_count();
            fail();
        } catch (BadKind expected) {
        }
        try {
            orb.create_enum_tc("IDL:E:1.0", "E", new String[] { "X" }).member_type(0);
            fail();
        } catch (BadKind expected) {
        }
        try {
            orb.create_enum_tc("IDL:E:1.0", "E", new String[] { "X" }).member_name(1);
            fail();
        } catch (Bounds expected) {
        }
        try {
            // A recursive TypeCode never embedded in its named type raises BAD_TYPECODE even for
            // kind.
            orb.create_recursive_tc("IDL:Loose:1.0").kind();
            fail();
        } catch (org.omg.CORBA.BAD_TYPECODE expected) {
        }
    }

    @Test
    public void anyHoldingAStructRoundTripsThroughAStream() throws Exception {
        TypeCode struct = orb.create_struct_tc("IDL:T:1.0", "T", new StructMember[] {
            new StructMember("s", tc(TCKind.tk_string), null),
            new StructMember("l", tc(TCKind.tk_long), null),
            new StructMember("q", orb.create_sequence_tc(0, tc(TCKind.tk_short)), null) });
        // Fields go in member order: the string, the long, then the sequence as its ulong length 2
        // followed by two shorts.
        OutputStream data = orb.create_output_stream();
        data.write_string("name");
        data.write_long(42);
        data.write_ulong(2);
        data.write_short((short) 3);
        data.write_short((short) 4);
        Any any = orb.create_any();
        any.read_value(data.create_input_stream(), struct);

        OutputStream out = orb.create_output_stream();
        out.write_octet((byte) 1);      // so that the struct's long is aligned anew
        // write_any writes the TypeCode and then the value, so the reader needs no type.
        out.write_any(any);
        InputStream in = out.create_input_stream();
        in.read_octet();
        Any back = in.read_any();
        assertTrue(back.equal(any));
        InputStream fields = back.create_input_stream();
        assertEquals("name", fields.read_string());
        assertEquals(42, fields.read_long());
        assertEquals(2, fields.read_ulong());
        assertEquals(3, fields.read_short());
        assertEquals(4, fields.read_short());

        // The first union has discriminant 1, so its member is the string "x". The second has 7,
        // which matches no label and takes the default double 0.5.
        TypeCode union = union();
        OutputStream values = orb.create_output_stream();
        values.write_long(1);
        values.write_string("x");
        values.write_long(7);
        values.write_double(0.5);
        InputStream unions = values.create_input_stream();
        Any[] read = { orb.create_any(), orb.create_any() };
        OutputStream copies = orb.create_output_stream();
        // Both unions are read from one stream in turn, so the second starts where the first
        // ended.
        for (Any u : read) {
            u.read_value(unions, union);
            copies.write_any(u);
        }
        InputStream copied = copies.create_input_stream();
        InputStream a = copied.read_any().create_input_stream();
        assertEquals(1, a.read_long());
        assertEquals("x", a.read_string());
        InputStream b = copied.read_any().create_input_stream();
        assertEquals(7, b.read_long());
        assertEquals(0.5, b.read_double(), 0);

        Any nested = orb.create_any();
        nested.insert_any(back);
        Any wide = orb.create_any();
        // A wide string with non-ASCII characters must come back unchanged.
        wide.insert_wstring("\u00e9t\u00e9");
        assertEquals("\u00e9t\u00e9", wide.extract_wstring());
        assertTrue(nested.extract_any().equal(any));
    }

    @Test
    public void extractingAnotherTypeRaisesBadOperation() {
        Any any = orb.create_any();
        any.insert_long(7);
        try {
            // The Any holds a long, so extracting a short raises BAD_OPERATION.
            any.extract_short();
            fail();
        } catch (BAD_OPERATION expected) {
        }
        try {
            // A fresh Any holds no value, so any extraction raises BAD_OPERATION.
            orb.create_any().extract_string();
            fail();
        } catch (BAD_OPERATION expected) {
        }
        // The failed extraction leaves the stored long intact.
        assertEquals(7, any.extract_long());
    }

    @Test
    public void anAnyHoldsAByteArrayValue() {
        Any any = orb.create_any();
        // A byte array stored as a value must survive both direct extraction and a write_any and
        // read_any round trip.
        any.insert_Value(new byte[] { 9, 8, 7 });
        assertArrayEquals(new byte[] { 9, 8, 7 }, (byte[]) any.extract_Value());
        OutputStream out = orb.create_output_stream();
        out.write_any(any);
        assertArrayEquals(new byte[] { 9, 8, 7 },
                          (byte[]) out.create_input_stream().read_any().extract_Value());
    }
}
