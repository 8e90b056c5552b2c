package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;

/**
 * The ORB's TypeCode.
 */
public class TypeCodeImpl extends TypeCode {

    // filled by: Marshalling: CDR streams, TypeCodes, Anys, values, DII helper objects, local copies
    public TypeCodeImpl(int kind) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, String id) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode type) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminator, UnionMember[] members) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, TypeCode base, ValueMember[] members) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, int kind, int bound) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode type) { throw new NO_IMPLEMENT(); }
    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) { throw new NO_IMPLEMENT(); }
    public static TypeCode get_primitive_tc(TCKind kind) { throw new NO_IMPLEMENT(); }
    public boolean equal(org.omg.CORBA.TypeCode a) { throw new NO_IMPLEMENT(); }
    public boolean equivalent(org.omg.CORBA.TypeCode a) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode get_compact_typecode() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TCKind kind() { throw new NO_IMPLEMENT(); }
    public String id() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
    public String name() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
    public int member_count() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
    public String member_name(int a) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode member_type(int a) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any member_label(int a) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode discriminator_type() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
    public int default_index() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
    public int length() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode content_type() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
    public short fixed_digits() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
    public short fixed_scale() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
    public short member_visibility(int a) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds { throw new NO_IMPLEMENT(); }
    public short type_modifier() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.TypeCode concrete_base_type() throws org.omg.CORBA.TypeCodePackage.BadKind { throw new NO_IMPLEMENT(); }
}
