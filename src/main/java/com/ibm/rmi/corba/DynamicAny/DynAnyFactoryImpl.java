package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;

/**
 * Plain stand-in: the ORB registers it as its DynAnyFactory initial
 * reference, but there is no DynAny engine behind it, so every operation
 * raises NO_IMPLEMENT.
 */
public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory {

    /**
     * Used only to name the ORB's class in the NO_IMPLEMENT messages.
     */
    private final ORB orb;

    public DynAnyFactoryImpl(ORB orb) {
        this.orb = orb;
    }

    /**
     * Every value raises NO_IMPLEMENT, so a caller learns at the first use that DynAny is
     * unavailable.
     */
    public DynAny create_dyn_any(Any value) {
        throw new NO_IMPLEMENT("DynAny is not supported by " + orb.getClass().getName());
    }

    public DynAny create_dyn_any_from_type_code(TypeCode type) {
        throw new NO_IMPLEMENT("DynAny is not supported by " + orb.getClass().getName());
    }
}
