/*
 * Holds a TypeCode and a Java value for it. The insert methods set both, and the extract methods
 * check the unaliased kind through get before returning the value. read_value turns basic kinds
 * into Java objects and copies every other kind as CDR into an ORB output stream, which is kept as
 * the value. write_value then writes a Streamable through its own _write, replays kept CDR through
 * copy, or writes a basic value by its kind. copy walks constructed TypeCodes member by member and
 * passes only leaf kinds through a temporary AnyImpl, while equal compares the bytes two Anys
 * write.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * The ORB's Any. A value of a basic type is kept as it is, a Streamable as
 * inserted; any other value read from a stream is kept in CDR, and read or
 * written again by its TypeCode.
 */
public class AnyImpl extends Any {

    /**
     * Supplies the primitive TypeCodes, the interface, value and fixed TypeCodes, and every output
     * stream this class creates.
     */
    protected final ORB orb;

    /**
     * A new Any holds tk_null with no value, so every extract throws BAD_OPERATION until a value
     * is inserted or read.
     */
    private TypeCode type = TypeCodeImpl.get_primitive_tc(TCKind.tk_null);

    /**
     * Holds a boxed primitive, String, Any, TypeCode, object reference, Serializable, BigDecimal,
     * Streamable, or a CDRWriter with the CDR of a constructed value; it is null for tk_null,
     * tk_void and after type(TypeCode).
     */
    private Object value;

    public AnyImpl(ORB orb) {
        this.orb = orb;
    }

    public TypeCode type() {
        return type;
    }

    public void type(TypeCode type) {
        this.type = type;
        // The old value may not fit the new type, so it is dropped; extracting a basic kind then
        // fails until a value is inserted or read.
        value = null;
    }

    /**
     * Used by every basic insert, e.g. insert_long(7) leaves the tk_long TypeCode and an Integer
     * 7.
     */
    private void set(TCKind kind, Object value) {
        type = orb.get_primitive_tc(kind);
        this.value = value;
    }

    private int realKind() {
        // Aliases are stripped, so an Any typed as an alias of long still satisfies extract_long.
        return TypeCodeImpl.unalias(type).kind().value();
    }

    /**
     * @return the value, which must be of the kind
     * @throws BAD_OPERATION if the Any holds another kind of value
     */
    private Object get(int kind) {
        // A null value is accepted only for object references and values, where null is a legal
        // value; for other kinds it means the type was set without a value.
        if (realKind() != kind || (value == null && kind != TCKind._tk_objref
                                   && kind != TCKind._tk_value)) {
            throw new BAD_OPERATION("The Any holds a " + type.kind().value() + ", not a " + kind,
                                    1330446344, CompletionStatus.COMPLETED_NO);
        }
        // A Streamable or CDR value is not the Java object of its kind, so it is written out and
        // read back into a fresh Any, whose read_value yields the plain object; the stored value
        // stays as it was.
        if (value instanceof Streamable || value instanceof CDRWriter) {
            InputStream in = create_input_stream();
            AnyImpl copy = new AnyImpl(orb);
            copy.read_value(in, type);
            return copy.value;
        }
        return value;
    }

    public void insert_short(short v) { set(TCKind.tk_short, v); }
    public short extract_short() { return (Short) get(TCKind._tk_short); }
    public void insert_ushort(short v) { set(TCKind.tk_ushort, v); }
    public short extract_ushort() { return (Short) get(TCKind._tk_ushort); }
    public void insert_long(int v) { set(TCKind.tk_long, v); }
    public int extract_long() { return (Integer) get(TCKind._tk_long); }
    public void insert_ulong(int v) { set(TCKind.tk_ulong, v); }
    public int extract_ulong() { return (Integer) get(TCKind._tk_ulong); }
    public void insert_longlong(long v) { set(TCKind.tk_longlong, v); }
    public long extract_longlong() { return (Long) get(TCKind._tk_longlong); }
    public void insert_ulonglong(long v) { set(TCKind.tk_ulonglong, v); }
    public long extract_ulonglong() { return (Long) get(TCKind._tk_ulonglong); }
    public void insert_float(float v) { set(TCKind.tk_float, v); }
    public float extract_float() { return (Float) get(TCKind._tk_float); }
    public void insert_double(double v) { set(TCKind.tk_double, v); }
    public double extract_double() { return (Double) get(TCKind._tk_double); }
    public void insert_boolean(boolean v) { set(TCKind.tk_boolean, v); }
    public boolean extract_boolean() { return (Boolean) get(TCKind._tk_boolean); }
    public void insert_char(char v) { set(TCKind.tk_char, v); }
    public char extract_char() { return (Character) get(TCKind._tk_char); }
    public void insert_wchar(char v) { set(TCKind.tk_wchar, v); }
    public char extract_wchar() { return (Character) get(TCKind._tk_wchar); }
    public void insert_octet(byte v) { set(TCKind.tk_octet, v); }
    public byte extract_octet() { return (Byte) get(TCKind._tk_octet); }
    public void insert_string(String v) { set(TCKind.tk_string, v); }
    public String extract_string() { return (String) get(TCKind._tk_string); }
    public void insert_wstring(String v) { set(TCKind.tk_wstring, v); }
    public String extract_wstring() { return (String) get(TCKind._tk_wstring); }
    public void insert_any(Any v) { set(TCKind.tk_any, v); }
    public Any extract_any() { return (Any) get(TCKind._tk_any); }
    public void insert_TypeCode(TypeCode v) { set(TCKind.tk_TypeCode, v); }
    public TypeCode extract_TypeCode() { return (TypeCode) get(TCKind._tk_TypeCode); }

    public void insert_Object(org.omg.CORBA.Object v) {
        // A stub's first repository id becomes the interface id; any other object is typed as
        // plain CORBA Object. The interface name is left empty.
        String id = v instanceof ObjectImpl ? ((ObjectImpl) v)._ids()[0]
                    : "IDL:omg.org/CORBA/Object:1.0";
        insert_Object(v, orb.create_interface_tc(id, ""));
    }

    public void insert_Object(org.omg.CORBA.Object v, TypeCode t) {
        // The TypeCode is stored as given and is not checked against the object.
        type = t;
        value = v;
    }

    public org.omg.CORBA.Object extract_Object() {
        return (org.omg.CORBA.Object) get(TCKind._tk_objref);
    }

    /**
     * A value is inserted with a value TypeCode of its repository id.
     */
    public void insert_Value(Serializable v) {
        // A null value is typed as ValueBase; otherwise the id comes from the class. The TypeCode
        // is built with an empty name, modifier 0, no concrete base and no members.
        String id = v == null ? "IDL:omg.org/CORBA/ValueBase:1.0"
                    : RepositoryId.createForAnyType(v.getClass());
        insert_Value(v, orb.create_value_tc(id, "", (short) 0, null, new ValueMember[0]));
    }

    public void insert_Value(Serializable v, TypeCode t) {
        type = t;
        value = v;
    }

    public Serializable extract_Value() {
        // The actual kind is passed to get so that its kind check passes. A null value is let
        // through only for tk_value; for a value box or abstract interface it throws
        // BAD_OPERATION.
        int k = realKind();
        if (k != TCKind._tk_value && k != TCKind._tk_value_box
            && k != TCKind._tk_abstract_interface) {
            throw new BAD_OPERATION("The Any holds no value", 1330446344,
                                    CompletionStatus.COMPLETED_NO);
        }
        return (Serializable) get(k);
    }

    public void insert_fixed(BigDecimal v) {
        // The TypeCode is derived from the BigDecimal itself, e.g. 12.50 has precision 4 and scale
        // 2, giving fixed<4,2>.
        insert_fixed(v, orb.create_fixed_tc((short) v.precision(), (short) v.scale()));
    }

    public void insert_fixed(BigDecimal v, TypeCode t) {
        type = t;
        value = v;
    }

    public BigDecimal extract_fixed() {
        return (BigDecimal) get(TCKind._tk_fixed);
    }

    public void insert_Streamable(Streamable s) {
        // The Streamable is kept as it is, so extract_Streamable returns the same object and
        // write_value delegates to its _write.
        type = s._type();
        value = s;
    }

    public Streamable extract_Streamable() {
        // Only a value stored by insert_Streamable passes; a value inserted by a basic method or
        // read from a stream throws BAD_INV_ORDER even when the kinds match.
        if (!(value instanceof Streamable)) {
            throw new BAD_INV_ORDER("The Any holds no Streamable", 1330446344,
                                    CompletionStatus.COMPLETED_NO);
        }
        return (Streamable) value;
    }

    /**
     * Reads a value of the type from the stream.
     */
    public void read_value(InputStream in, TypeCode t) throws MARSHAL {
        // The type is set first because realKind reads it to choose the branch.
        type = t;
        try {
            switch (realKind()) {
            case TCKind._tk_null: case TCKind._tk_void: value = null; break;
            // Unsigned kinds are read with the signed methods; the bits are kept and the TypeCode
            // carries the unsigned meaning.
            case TCKind._tk_short: case TCKind._tk_ushort: value = in.read_short(); break;
            case TCKind._tk_long: case TCKind._tk_ulong: value = in.read_long(); break;
            case TCKind._tk_longlong: case TCKind._tk_ulonglong: value = in.read_longlong(); break;
            case TCKind._tk_float: value = in.read_float(); break;
            case TCKind._tk_double: value = in.read_double(); break;
            case TCKind._tk_boolean: value = in.read_boolean(); break;
            case TCKind._tk_char: value = in.read_char(); break;
            case TCKind._tk_wchar: value = in.read_wchar(); break;
            case TCKind._tk_octet: value = in.read_octet(); break;
            case TCKind._tk_string: value = in.read_string(); break;
            case TCKind._tk_wstring: value = in.read_wstring(); break;
            case TCKind._tk_any: value = in.read_any(); break;
            case TCKind._tk_TypeCode: value = in.read_TypeCode(); break;
            case TCKind._tk_objref: value = in.read_Object(); break;
            case TCKind._tk_fixed:
                TypeCode f = TypeCodeImpl.unalias(t);
                // The number read has its decimal point moved left by the TypeCode's scale, e.g.
                // 1250 with scale 2 becomes 12.50.
                value = in.read_fixed().movePointLeft(f.fixed_scale());
                break;
            case TCKind._tk_value: case TCKind._tk_value_box:
                // Values need a CORBA_2_3 stream; any other stream fails the cast with
                // ClassCastException.
                value = ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
                break;
            case TCKind._tk_abstract_interface:
                value = ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
                break;
            default:
                // Structs, unions, enums, sequences, arrays, exceptions and any other remaining
                // kind are copied as CDR into a fresh stream, which get and write_value later
                // replay.
                CDRWriter out = (CDRWriter) orb.create_output_stream();
                copy(in, t, out);
                value = out;
            }
        } catch (BadKind | Bounds e) {
            // TypeCode queries made while copying can throw BadKind or Bounds; these are reported
            // as BAD_TYPECODE.
            throw new BAD_TYPECODE(e.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Writes the value to the stream.
     */
    public void write_value(OutputStream out) {
        try {
            // A Streamable is tested first, because its own _write defines the encoding whatever
            // the type says.
            if (value instanceof Streamable) {
                ((Streamable) value)._write(out);
                return;
            }
            if (value instanceof CDRWriter) {
                // Each write opens a new input stream on the kept CDR, so the same Any can be
                // written any number of times.
                copy(((CDRWriter) value).create_input_stream(), type, out);
                return;
            }
            switch (realKind()) {
            case TCKind._tk_short: case TCKind._tk_ushort: out.write_short((Short) value); break;
            case TCKind._tk_long: case TCKind._tk_ulong: out.write_long((Integer) value); break;
            case TCKind._tk_longlong: case TCKind._tk_ulonglong: out.write_longlong((Long) value); break;
            case TCKind._tk_float: out.write_float((Float) value); break;
            case TCKind._tk_double: out.write_double((Double) value); break;
            case TCKind._tk_boolean: out.write_boolean((Boolean) value); break;
            case TCKind._tk_char: out.write_char((Character) value); break;
            case TCKind._tk_wchar: out.write_wchar((Character) value); break;
            case TCKind._tk_octet: out.write_octet((Byte) value); break;
            case TCKind._tk_string: out.write_string((String) value); break;
            case TCKind._tk_wstring: out.write_wstring((String) value); break;
            case TCKind._tk_any: out.write_any((Any) value); break;
            case TCKind._tk_TypeCode: out.write_TypeCode((TypeCode) value); break;
            case TCKind._tk_objref: out.write_Object((org.omg.CORBA.Object) value); break;
            case TCKind._tk_fixed:
                TypeCode f = TypeCodeImpl.unalias(type);
                ((CDRWriter) out).write_fixed((BigDecimal) value, f.fixed_digits(), f.fixed_scale());
                break;
            case TCKind._tk_value: case TCKind._tk_value_box:
                ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) value);
                break;
            case TCKind._tk_abstract_interface:
                ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(value);
                break;
            // Null, void and constructed kinds without kept CDR write nothing.
            default:
                break;
            }
        } catch (BadKind | Bounds e) {
            throw new BAD_TYPECODE(e.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
        }
    }

    public OutputStream create_output_stream() {
        return orb.create_output_stream();
    }

    /**
     * @return a stream the value can be read from
     */
    public InputStream create_input_stream() {
        // Writing the value and reading it back serves get; each call builds a new stream.
        OutputStream out = orb.create_output_stream();
        write_value(out);
        return out.create_input_stream();
    }

    /**
     * Two Anys are equal when their types are and their values are written
     * alike.
     */
    public boolean equal(Any other) {
        // The types must match by TypeCode.equal before any bytes are compared.
        if (!type.equal(other.type())) {
            return false;
        }
        // Both values are written to fresh streams of this ORB and compared byte for byte, so
        // equality means an identical encoding.
        CDRWriter mine = (CDRWriter) orb.create_output_stream();
        CDRWriter theirs = (CDRWriter) orb.create_output_stream();
        write_value(mine);
        other.write_value(theirs);
        return Arrays.equals(mine.toByteArray(), theirs.toByteArray());
    }

    /**
     * Copies a value of the type from one stream to another.
     */
    public static void copy(InputStream in, TypeCode tc, OutputStream out) throws BadKind, Bounds {
        // Aliases are stripped first, and constructed kinds recurse without ever building Java
        // objects for them.
        TypeCode t = TypeCodeImpl.unalias(tc);
        int k = t.kind().value();
        switch (k) {
        case TCKind._tk_except:
            // An exception's repository id string comes before its members; after copying it,
            // control falls into the struct case.
            out.write_string(in.read_string());
            // fall through
        case TCKind._tk_struct:
            for (int i = 0; i < t.member_count(); i++) {
                copy(in, t.member_type(i), out);
            }
            break;
        case TCKind._tk_union:
            // The discriminator is read as a long and written back with its own type. The member
            // is the last non-default member whose label equals it; otherwise the member is
            // default_index, which is -1 when there is no default, and then nothing follows the
            // discriminator.
            TypeCode d = t.discriminator_type();
            long label = readDiscriminator(in, d);
            writeDiscriminator(out, d, label);
            int member = t.default_index();
            for (int i = 0; i < t.member_count(); i++) {
                // The default member is skipped, so its label is never compared and it is chosen
                // only when no other label matches.
                if (i != t.default_index() && labelValue(t.member_label(i)) == label) {
                    member = i;
                }
            }
            if (member >= 0) {
                copy(in, t.member_type(member), out);
            }
            break;
        case TCKind._tk_enum:
            // An enum is copied as its ulong ordinal.
            out.write_ulong(in.read_ulong());
            break;
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            // An array's length comes from the TypeCode. A sequence carries its count on the
            // stream, which is copied before the elements, e.g. count 3 followed by three longs.
            int n = t.length();
            if (k == TCKind._tk_sequence) {
                n = in.read_ulong();
                out.write_ulong(n);
            }
            for (int i = 0; i < n; i++) {
                copy(in, t.content_type(), out);
            }
            break;
        default:
            // Leaf kinds go through a temporary Any that uses the output stream's ORB, cast to
            // this package's ORB.
            AnyImpl any = new AnyImpl((ORB) out.orb());
            any.read_value(in, t);
            any.write_value(out);
        }
    }

    /**
     * Reads a union discriminator of the type as a long.
     */
    public static long readDiscriminator(InputStream in, TypeCode t) {
        // A boolean reads as 1 or 0 and chars as their code. A ushort is masked, so 0xFFFF reads
        // as 65535 rather than -1. Long-longs read as a 64-bit long, and every other kind reads as
        // a 32-bit long.
        switch (TypeCodeImpl.unalias(t).kind().value()) {
        case TCKind._tk_boolean: return in.read_boolean() ? 1 : 0;
        case TCKind._tk_char: return in.read_char();
        case TCKind._tk_wchar: return in.read_wchar();
        case TCKind._tk_short: return in.read_short();
        case TCKind._tk_ushort: return in.read_ushort() & 0xffff;
        case TCKind._tk_longlong: case TCKind._tk_ulonglong: return in.read_longlong();
        default: return in.read_long();
        }
    }

    public static void writeDiscriminator(OutputStream out, TypeCode t, long v) {
        // This reverses readDiscriminator by narrowing the long back to the type's width, so a
        // value read and then written gives the same bytes.
        switch (TypeCodeImpl.unalias(t).kind().value()) {
        case TCKind._tk_boolean: out.write_boolean(v != 0); break;
        case TCKind._tk_char: out.write_char((char) v); break;
        case TCKind._tk_wchar: out.write_wchar((char) v); break;
        case TCKind._tk_short: case TCKind._tk_ushort: out.write_short((short) v); break;
        case TCKind._tk_longlong: case TCKind._tk_ulonglong: out.write_longlong(v); break;
        default: out.write_long((int) v);
        }
    }

    private static long labelValue(Any label) {
        // The label Any is written and read back through readDiscriminator with the label's own
        // type, so labels of any discriminator kind compare as longs with the value read from the
        // stream.
        CDRWriter out = (CDRWriter) label.create_output_stream();
        label.write_value(out);
        return readDiscriminator(out.create_input_stream(), label.type());
    }
}
