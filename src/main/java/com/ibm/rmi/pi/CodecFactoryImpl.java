package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.Encoding;

/**
 * The ORB's CodecFactory initial reference.
 */
public class CodecFactoryImpl extends LocalObject implements CodecFactory {

    protected final ORB orb;

    public CodecFactoryImpl(ORB orb) {
        this.orb = orb;
    }

    // filled by: Portable interceptors: ORBInitializers, request interceptors, PICurrent, CodecFactory
    public Codec create_codec(Encoding encoding) { throw new NO_IMPLEMENT(); }
}
