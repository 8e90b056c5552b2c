/*
 * Implements CORBA TypeCodes: one object holds the parameters of every kind, and each accessor
 * checks the kind against a bit mask before it reads a field. A recursive placeholder sends every
 * operation, through real(), to the TypeCode it stands for. The constructors that take member or
 * content types call resolveRecursion, which walks the nested TypeCodes and links placeholders and
 * recursive sequences to the new enclosing one. equal and equivalent compare through the public
 * operations only. write and read use CDR and turn a reference back to a TypeCode still being
 * written or read into an offset indirection; read also shares TypeCodes by repository id through
 * the ORB.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * The ORB's TypeCode. A TypeCode made by create_recursive_tc, or a sequence
 * made by create_recursive_sequence_tc, stands for the enclosing TypeCode
 * it names; it is linked to it when that TypeCode is created.
 */
public class TypeCodeImpl extends TypeCode implements Cloneable {

    /** The kind of a TypeCode made by create_recursive_tc. */
    private static final int TK_RECURSIVE = -1;

    /**
     * Each mask holds one bit per kind (1L << kind). These are the kinds that carry a repository
     * id and a name, read by id() and name().
     */
    private static final long ID_KINDS = bits(TCKind._tk_objref, TCKind._tk_struct,
        TCKind._tk_union, TCKind._tk_enum, TCKind._tk_alias, TCKind._tk_except,
        TCKind._tk_value, TCKind._tk_value_box, TCKind._tk_native, TCKind._tk_abstract_interface);
    /**
     * Kinds with member names. Enum members have names but no types, so TYPED_MEMBER_KINDS leaves
     * enum out.
     */
    private static final long MEMBER_KINDS = bits(TCKind._tk_struct, TCKind._tk_union,
        TCKind._tk_enum, TCKind._tk_except, TCKind._tk_value);
    private static final long TYPED_MEMBER_KINDS = bits(TCKind._tk_struct, TCKind._tk_union,
        TCKind._tk_except, TCKind._tk_value);
    /**
     * Kinds whose length field is their bound.
     */
    private static final long LENGTH_KINDS = bits(TCKind._tk_string, TCKind._tk_wstring,
        TCKind._tk_sequence, TCKind._tk_array);
    private static final long CONTENT_KINDS = bits(TCKind._tk_sequence, TCKind._tk_array,
        TCKind._tk_alias, TCKind._tk_value_box);
    /**
     * Kinds with no parameters: write sends only the kind, and read returns the shared instance
     * from primitives.
     */
    private static final long SIMPLE_KINDS = bits(TCKind._tk_null, TCKind._tk_void,
        TCKind._tk_short, TCKind._tk_long, TCKind._tk_ushort, TCKind._tk_ulong, TCKind._tk_float,
        TCKind._tk_double, TCKind._tk_boolean, TCKind._tk_char, TCKind._tk_octet, TCKind._tk_any,
        TCKind._tk_TypeCode, TCKind._tk_Principal, TCKind._tk_longlong, TCKind._tk_ulonglong,
        TCKind._tk_longdouble, TCKind._tk_wchar);

    /**
     * Indexed by kind. Only the slots filled by the static loop are non-null, and get_primitive_tc
     * rejects the others.
     */
    private static final TypeCodeImpl[] primitives = new TypeCodeImpl[TCKind._tk_wstring + 1];
    static {
        for (int k = 0; k < primitives.length; k++) {
            // Sequence and array are length kinds, but they also need a content type, so they get
            // no shared instance. String and wstring are stored with length 0.
            if (((SIMPLE_KINDS | LENGTH_KINDS) & (1L << k)) != 0 && k != TCKind._tk_sequence
                && k != TCKind._tk_array) {
                primitives[k] = new TypeCodeImpl(k);
            }
        }
    }

    /**
     * Null for the shared primitives, which are built through the one-argument constructor.
     */
    private final ORB orb;
    private int kind;
    /**
     * Id and name default to "" rather than null, so id() never returns null and read can test
     * id.length().
     */
    private String id = "";
    private String name = "";
    /**
     * Empty by default, so member_count is 0 and innerTypes can add the member types without a
     * null check.
     */
    private String[] memberNames = {};
    private TypeCode[] memberTypes = {};
    private Any[] labels;
    private short[] visibility;
    private TypeCode discriminator;
    /**
     * The index of the union member whose label is an octet, or -1 when there is none.
     */
    private int defaultIndex = -1;
    private int length;
    private TypeCode content;
    private short digits;
    private short scale;
    private short modifier;
    private TypeCode base;
    /** The offset of a recursive sequence: 1 is the innermost enclosing TypeCode. */
    private int recursiveOffset;
    /** The TypeCode a create_recursive_tc TypeCode stands for. */
    private TypeCodeImpl resolved;

    /**
     * ORs one bit per kind. For example, bits(2, 3) gives 4 | 8 = 12.
     */
    private static long bits(int... kinds) {
        long b = 0;
        for (int k : kinds) b |= 1L << k;
        return b;
    }

    public TypeCodeImpl(int kind) {
        this(null, kind);
    }

    private TypeCodeImpl(ORB orb, int kind) {
        this.orb = orb;
        this.kind = kind;
    }

    /**
     * Creates a placeholder that stays unresolved until an enclosing TypeCode with the same id is
     * constructed around it. Until then, every operation except id() throws BAD_TYPECODE.
     */
    public TypeCodeImpl(ORB orb, String id) {
        this(orb, TK_RECURSIVE);
        this.id = id;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
        this(orb, kind);
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        // Stores a clone, so later changes to the caller's array do not reach this TypeCode.
        memberNames = members.clone();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) {
        this(orb, kind, id, name);
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
        }
        // Runs after the member fields are filled, because link reads them through innerTypes.
        resolveRecursion();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode type) {
        this(orb, kind, id, name);
        content = type;
        resolveRecursion();
    }

    /**
     * A union; the member whose label is the octet 0 is the default.
     */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminator,
                        UnionMember[] members) {
        this(orb, kind, id, name);
        this.discriminator = discriminator;
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        labels = new Any[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            labels[i] = members[i].label;
            // The default member is recognised only by the type of its label. If several labels
            // are octets, the last one wins.
            if (labels[i].type().kind().value() == TCKind._tk_octet) {
                defaultIndex = i;
            }
        }
        resolveRecursion();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, TypeCode base,
                        ValueMember[] members) {
        this(orb, kind, id, name);
        this.modifier = modifier;
        this.base = base;
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        visibility = new short[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            visibility[i] = members[i].access;
        }
        resolveRecursion();
    }

    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this(orb, kind);
        length = bound;
    }

    /**
     * A sequence of the TypeCode that encloses it offset levels up.
     */
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
        // Leaves content null; link later sets it to the enclosing TypeCode found at nesting depth
        // offset.
        this(orb, kind);
        length = bound;
        recursiveOffset = offset;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode type) {
        this(orb, kind);
        length = bound;
        content = type;
        resolveRecursion();
    }

    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
        this(orb, kind);
        this.digits = digits;
        this.scale = scale;
    }

    /**
     * @return the TypeCode of a kind without parameters, or of an unbounded
     *         string or wstring
     */
    public static TypeCode get_primitive_tc(TCKind kind) {
        int k = kind.value();
        // Kinds past the end of the array, and kinds whose slot is null (such as sequence, struct
        // or fixed), have no shared instance.
        if (k >= primitives.length || primitives[k] == null) {
            throw new BAD_PARAM("No primitive TypeCode of kind " + k, 1330446338,
                                CompletionStatus.COMPLETED_NO);
        }
        return primitives[k];
    }

    /**
     * Lists the member types, then content and base, any of which may be null. link skips nulls,
     * because null fails its instanceof test. The discriminator is not included.
     */
    private List<TypeCode> innerTypes() {
        List<TypeCode> inner = new ArrayList<TypeCode>();
        Collections.addAll(inner, memberTypes);
        inner.add(content);
        inner.add(base);
        return inner;
    }

    /**
     * Struct, union, except and value each count as one nesting level when recursive sequence
     * offsets are matched.
     */
    private static boolean isStructured(int kind) {
        return ((TYPED_MEMBER_KINDS) & (1L << kind)) != 0;
    }

    /**
     * Links the recursive TypeCodes within this one that stand for it.
     */
    private void resolveRecursion() {
        // The identity set stops the walk on cycles and on TypeCodes shared between members. The
        // depth starts at 1 when this TypeCode is structured. For example, a struct S with a
        // member sequence of offset 1 meets that sequence at depth 1, so its content becomes S.
        Set<TypeCodeImpl> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TypeCode inner : innerTypes()) {
            link(inner, isStructured(kind) ? 1 : 0, seen);
        }
    }

    private void link(TypeCode tc, int depth, Set<TypeCodeImpl> seen) {
        // Only TypeCodeImpls are walked, and each one at most once per resolveRecursion call.
        if (!(tc instanceof TypeCodeImpl) || !seen.add((TypeCodeImpl) tc)) {
            return;
        }
        TypeCodeImpl t = (TypeCodeImpl) tc;
        if (t.kind == TK_RECURSIVE) {
            // Only an unresolved placeholder with this TypeCode's id is linked. Inner TypeCodes
            // are built before outer ones, so the innermost enclosing TypeCode with that id keeps
            // the link.
            if (t.resolved == null && t.id.equals(id)) {
                t.resolved = this;
            }
        } else if (t.kind == TCKind._tk_sequence && t.content == null) {
            // A sequence whose offset does not match this depth is left for a TypeCode further
            // out. Once linked, its content is no longer null, so later walks descend into it
            // instead.
            if (t.recursiveOffset == depth) {
                t.content = this;
            }
        } else {
            for (TypeCode inner : t.innerTypes()) {
                // Passing through a structured kind adds one level. With struct S containing
                // struct T containing a sequence of offset 2, S reaches T at depth 1 and the
                // sequence at depth 2, so the sequence links to S.
                link(inner, depth + (isStructured(t.kind) ? 1 : 0), seen);
            }
        }
    }

    /**
     * Gives the placeholder's target, or this TypeCode itself when it is not a placeholder.
     */
    private TypeCodeImpl real() {
        if (kind != TK_RECURSIVE) {
            return this;
        }
        if (resolved == null) {
            throw new BAD_TYPECODE("Recursive TypeCode " + id + " is not within " + id,
                                   1330446337, CompletionStatus.COMPLETED_NO);
        }
        return resolved;
    }

    private TypeCodeImpl check(long kinds) throws BadKind {
        TypeCodeImpl t = real();
        // real() is called first, so the kind tested here is never TK_RECURSIVE.
        if ((kinds & (1L << t.kind)) == 0) {
            throw new BadKind();
        }
        return t;
    }

    private TypeCodeImpl check(long kinds, int index) throws BadKind, Bounds {
        TypeCodeImpl t = check(kinds);
        // The bound is the number of member names, which matches the other member arrays built by
        // the constructors and by read.
        if (index < 0 || index >= t.memberNames.length) {
            throw new Bounds();
        }
        return t;
    }

    public TCKind kind() {
        return TCKind.from_int(real().kind);
    }

    public String id() throws BadKind {
        // A placeholder answers with its own id even before it is resolved.
        return kind == TK_RECURSIVE ? id : check(ID_KINDS).id;
    }

    public String name() throws BadKind {
        return check(ID_KINDS).name;
    }

    public int member_count() throws BadKind {
        return check(MEMBER_KINDS).memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds {
        return check(MEMBER_KINDS, index).memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
        return check(TYPED_MEMBER_KINDS, index).memberTypes[index];
    }

    public Any member_label(int index) throws BadKind, Bounds {
        return check(bits(TCKind._tk_union), index).labels[index];
    }

    public TypeCode discriminator_type() throws BadKind {
        return check(bits(TCKind._tk_union)).discriminator;
    }

    public int default_index() throws BadKind {
        return check(bits(TCKind._tk_union)).defaultIndex;
    }

    public int length() throws BadKind {
        return check(LENGTH_KINDS).length;
    }

    public TypeCode content_type() throws BadKind {
        return check(CONTENT_KINDS).content;
    }

    public short fixed_digits() throws BadKind {
        return check(bits(TCKind._tk_fixed)).digits;
    }

    public short fixed_scale() throws BadKind {
        return check(bits(TCKind._tk_fixed)).scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds {
        return check(bits(TCKind._tk_value), index).visibility[index];
    }

    public short type_modifier() throws BadKind {
        return check(bits(TCKind._tk_value)).modifier;
    }

    public TypeCode concrete_base_type() throws BadKind {
        TypeCode b = check(bits(TCKind._tk_value)).base;
        // A missing base and a tk_null base both come back as null, so a value read from CDR,
        // where a missing base is written as tk_null, looks the same as one built with a null
        // base.
        return b == null || b.kind().value() == TCKind._tk_null ? null : b;
    }

    public boolean equal(TypeCode tc) {
        // Each comparison starts with a fresh list of pairs already met.
        return same(this, tc, false, new ArrayList<TypeCode[]>());
    }

    public boolean equivalent(TypeCode tc) {
        return same(this, tc, true, new ArrayList<TypeCode[]>());
    }

    /**
     * @return the TypeCode without its alias, if it is one
     */
    public static TypeCode unalias(TypeCode tc) {
        try {
            // content_type is only called on an alias, and stripping repeats through nested
            // aliases.
            while (tc.kind().value() == TCKind._tk_alias) {
                tc = tc.content_type();
            }
        } catch (BadKind e) {
            // not an alias
        }
        return tc;
    }

    /**
     * Compares two TypeCodes by their operations, so that either may be of
     * another ORB; a pair met again within itself counts as the same.
     */
    private static boolean same(TypeCode a, TypeCode b, boolean equivalent, List<TypeCode[]> seen) {
        // Equivalence ignores aliases on both sides.
        if (equivalent) {
            a = unalias(a);
            b = unalias(b);
        }
        if (a == b) {
            return true;
        }
        // The pair is recorded before its parts are compared, so a recursive TypeCode that comes
        // back to the same pair ends as true instead of looping. The list is searched linearly by
        // identity.
        for (TypeCode[] pair : seen) {
            if (pair[0] == a && pair[1] == b) {
                return true;
            }
        }
        seen.add(new TypeCode[] { a, b });
        int k = a.kind().value();
        if (k != b.kind().value()) {
            return false;
        }
        try {
            long bit = 1L << k;
            if ((ID_KINDS & bit) != 0) {
                // For equivalent, two non-empty ids decide the result without the members. If
                // either id is empty, the comparison is structural. For equal, both id and name
                // must match before the members are checked.
                if (equivalent && a.id().length() > 0 && b.id().length() > 0) {
                    return a.id().equals(b.id());
                }
                if (!equivalent && !(a.id().equals(b.id()) && a.name().equals(b.name()))) {
                    return false;
                }
            }
            if ((MEMBER_KINDS & bit) != 0) {
                if (a.member_count() != b.member_count()) {
                    return false;
                }
                for (int i = 0; i < a.member_count(); i++) {
                    // Member names matter only for equal. Types are compared for every kind except
                    // enum, labels with Any.equal for unions, and visibility for values.
                    if ((!equivalent && !a.member_name(i).equals(b.member_name(i)))
                        || ((TYPED_MEMBER_KINDS & bit) != 0
                            && !same(a.member_type(i), b.member_type(i), equivalent, seen))
                        || (k == TCKind._tk_union && !a.member_label(i).equal(b.member_label(i)))
                        || (k == TCKind._tk_value
                            && a.member_visibility(i) != b.member_visibility(i))) {
                        return false;
                    }
                }
            }
            // A union also needs the same default index and the same discriminator, and ends the
            // comparison here.
            if (k == TCKind._tk_union) {
                return a.default_index() == b.default_index()
                    && same(a.discriminator_type(), b.discriminator_type(), equivalent, seen);
            }
            if (k == TCKind._tk_value) {
                TypeCode ab = a.concrete_base_type();
                TypeCode bb = b.concrete_base_type();
                return a.type_modifier() == b.type_modifier()
                    && (ab == null ? bb == null : bb != null && same(ab, bb, equivalent, seen));
            }
            // Example: a sequence of long with bound 10 differs from one with bound 0 here, before
            // the content is compared.
            if ((LENGTH_KINDS & bit) != 0 && a.length() != b.length()) {
                return false;
            }
            if ((CONTENT_KINDS & bit) != 0) {
                return same(a.content_type(), b.content_type(), equivalent, seen);
            }
            if (k == TCKind._tk_fixed) {
                return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
            }
            return true;
        } catch (BadKind | Bounds e) {
            return false;
        }
    }

    /**
     * @return the TypeCode without its names and member names
     */
    public TypeCode get_compact_typecode() {
        // The map holds one copy per original, so a shared or cyclic TypeCode compacts to a single
        // copy.
        return real().compact(new IdentityHashMap<TypeCodeImpl, TypeCodeImpl>());
    }

    private TypeCodeImpl compact(Map<TypeCodeImpl, TypeCodeImpl> done) {
        // Kinds that carry no names are returned as they are.
        if (((SIMPLE_KINDS | bits(TCKind._tk_string, TCKind._tk_wstring, TCKind._tk_fixed))
             & (1L << kind)) != 0) {
            return this;
        }
        TypeCodeImpl c = done.get(this);
        if (c == null) {
            try {
                // The clone is shallow, so the name and member arrays are replaced below rather
                // than changed, and the original keeps its own.
                c = (TypeCodeImpl) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
            // The copy is registered before its parts are compacted, so a cycle back to this
            // TypeCode finds the copy instead of recursing.
            done.put(this, c);
            // The id is kept; only the names are cleared.
            c.name = "";
            c.memberNames = new String[memberNames.length];
            java.util.Arrays.fill(c.memberNames, "");
            c.memberTypes = new TypeCode[memberTypes.length];
            for (int i = 0; i < memberTypes.length; i++) {
                c.memberTypes[i] = compact(memberTypes[i], done);
            }
            c.content = compact(content, done);
            c.base = compact(base, done);
            c.discriminator = compact(discriminator, done);
        }
        return c;
    }

    private static TypeCode compact(TypeCode tc, Map<TypeCodeImpl, TypeCodeImpl> done) {
        // Placeholders are replaced by what they stand for. TypeCodes of other ORBs, and nulls,
        // are returned as they are.
        return tc instanceof TypeCodeImpl ? ((TypeCodeImpl) tc).real().compact(done) : tc;
    }

    /**
     * Writes the TypeCode in CDR; within itself it is written as an
     * indirection.
     */
    public void write(CDRWriter out) {
        // The map holds each TypeCode being written, keyed to the offset where its kind starts.
        real().write(out, new IdentityHashMap<TypeCodeImpl, Integer>());
    }

    private static void write(TypeCode tc, CDRWriter out, Map<TypeCodeImpl, Integer> outer) {
        ((TypeCodeImpl) tc).real().write(out, outer);
    }

    private void write(CDRWriter out, Map<TypeCodeImpl, Integer> outer) {
        Integer at = outer.get(this);
        // A TypeCode that is still being written is an ancestor, so it is written as -1 and a
        // relative offset. Example: one that starts at 8, met when the offset after the -1 is 44,
        // is written as 8 - 44 = -36. The reader adds -36 to the same 44 to get 8.
        if (at != null) {
            out.write_long(-1);
            out.write_long(at - out.offset());
            return;
        }
        // Aligned before the offset is recorded, so the recorded offset is the kind's own
        // position; read aligns the same way.
        out.align(4);
        outer.put(this, out.offset());
        out.write_ulong(kind);
        if (kind == TCKind._tk_string || kind == TCKind._tk_wstring) {
            out.write_ulong(length);
        } else if (kind == TCKind._tk_fixed) {
            out.write_ushort(digits);
            out.write_short(scale);
        } else if ((SIMPLE_KINDS & (1L << kind)) == 0) {
            Object encapsulation = out.beginEncapsulation();
            writeParameters(out, outer);
            out.endEncapsulation(encapsulation);
        }
        // Removed once it is written, so only a path back to an ancestor becomes an indirection. A
        // TypeCode that appears again as a sibling is written in full again.
        outer.remove(this);
    }

    private void writeParameters(CDRWriter out, Map<TypeCodeImpl, Integer> outer) {
        // Id and name come first, before the parameters of the kind.
        if ((ID_KINDS & (1L << kind)) != 0) {
            out.write_string(id);
            out.write_string(name);
        }
        switch (kind) {
        // A union writes its discriminator and default index, then shares the member loop below
        // with struct, except, enum and value.
        case TCKind._tk_union:
            write(discriminator, out, outer);
            out.write_long(defaultIndex);
            // fall through
        case TCKind._tk_struct:
        case TCKind._tk_except:
        case TCKind._tk_enum:
        case TCKind._tk_value:
            if (kind == TCKind._tk_value) {
                out.write_short(modifier);
                // A value without a concrete base writes tk_null in its place.
                write(base == null ? primitives[TCKind._tk_null] : base, out, outer);
            }
            out.write_ulong(memberNames.length);
            for (int i = 0; i < memberNames.length; i++) {
                if (kind == TCKind._tk_union) {
                    if (i == defaultIndex) {
                        // The default member's stored label is an octet, not of the
                        // discriminator's type, so a discriminator value of 0 is written in its
                        // place. readParameters turns it back into an octet label.
                        AnyImpl.writeDiscriminator(out, discriminator, 0);
                    } else {
                        labels[i].write_value(out);
                    }
                }
                out.write_string(memberNames[i]);
                // Enum members have names only.
                if (kind != TCKind._tk_enum) {
                    write(memberTypes[i], out, outer);
                }
                if (kind == TCKind._tk_value) {
                    out.write_short(visibility[i]);
                }
            }
            break;
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            write(content, out, outer);
            out.write_ulong(length);
            break;
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            write(content, out, outer);
            break;
        default:
            break;
        }
    }

    /**
     * Reads a TypeCode in CDR. One with a repository id that the ORB has met
     * before, and equal to it, is the one met before.
     */
    public static TypeCode read(CDRReader in) {
        // Keyed by the offset where each TypeCode's kind starts, for resolving indirections.
        return read(in, new HashMap<Integer, TypeCodeImpl>());
    }

    private static TypeCodeImpl read(CDRReader in, Map<Integer, TypeCodeImpl> outer) {
        in.align(4);
        int at = in.offset();
        int kind = in.read_ulong();
        // An indirection: the offset before the long, plus the long, gives the start of an earlier
        // TypeCode from this read. An unknown target throws MARSHAL.
        if (kind == -1) {
            int p = in.offset();
            TypeCodeImpl t = outer.get(p + in.read_long());
            if (t == null) {
                throw new MARSHAL("Bad TypeCode indirection at " + p, 1229124874,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
            return t;
        }
        // Rejecting kinds outside this range keeps the shifts below within the 64 bits of the
        // masks.
        if (kind < 0 || kind > TCKind._tk_abstract_interface) {
            throw new MARSHAL("Bad TypeCode kind " + kind, 1229124875,
                              CompletionStatus.COMPLETED_MAYBE);
        }
        if ((SIMPLE_KINDS & (1L << kind)) != 0) {
            return primitives[kind];
        }
        ORB orb = (ORB) in.orb();
        TypeCodeImpl t = new TypeCodeImpl(orb, kind);
        // Registered before the parameters are read, so an indirection inside them that points
        // back to this TypeCode finds it.
        outer.put(at, t);
        if (kind == TCKind._tk_string || kind == TCKind._tk_wstring) {
            t.length = in.read_ulong();
        } else if (kind == TCKind._tk_fixed) {
            t.digits = in.read_ushort();
            t.scale = in.read_short();
        } else {
            Object encapsulation = in.beginEncapsulation();
            t.readParameters(in, outer);
            in.endEncapsulation(encapsulation);
        }
        // A TypeCode with an id that is equal to the one the ORB already holds is returned in
        // place of the new one. Otherwise the new one becomes the ORB's entry for that id.
        if (t.id.length() > 0) {
            TypeCodeImpl known = orb.getTypeCode(t.id);
            if (known != null && known.equal(t)) {
                return known;
            }
            orb.setTypeCode(t.id, t);
        }
        return t;
    }

    private void readParameters(CDRReader in, Map<Integer, TypeCodeImpl> outer) {
        // Reads the fields in the order writeParameters writes them.
        if ((ID_KINDS & (1L << kind)) != 0) {
            id = in.read_string();
            name = in.read_string();
        }
        switch (kind) {
        case TCKind._tk_union:
            discriminator = read(in, outer);
            defaultIndex = in.read_long();
            // fall through
        case TCKind._tk_struct:
        case TCKind._tk_except:
        case TCKind._tk_enum:
        case TCKind._tk_value:
            if (kind == TCKind._tk_value) {
                modifier = in.read_short();
                base = read(in, outer);
            }
            int n = in.read_ulong();
            memberNames = new String[n];
            // Enum gets an empty type array, and only unions and values get labels and visibility.
            memberTypes = new TypeCode[kind == TCKind._tk_enum ? 0 : n];
            labels = kind == TCKind._tk_union ? new Any[n] : null;
            visibility = kind == TCKind._tk_value ? new short[n] : null;
            for (int i = 0; i < n; i++) {
                if (labels != null) {
                    labels[i] = new AnyImpl(orb);
                    labels[i].read_value(in, discriminator);
                    // The wire carries a discriminator-typed value for the default member. It is
                    // replaced with an octet 0 label, the form the union constructor uses to mark
                    // the default.
                    if (i == defaultIndex) {
                        labels[i] = new AnyImpl(orb);
                        labels[i].insert_octet((byte) 0);
                    }
                }
                memberNames[i] = in.read_string();
                if (kind != TCKind._tk_enum) {
                    memberTypes[i] = read(in, outer);
                }
                if (visibility != null) {
                    visibility[i] = in.read_short();
                }
            }
            break;
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            content = read(in, outer);
            length = in.read_ulong();
            break;
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            content = read(in, outer);
            break;
        default:
            break;
        }
    }
}
