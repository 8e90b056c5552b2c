/*
 * Hands out CDR encapsulation codecs for GIOP 1.0 to 1.2 and implements them over the ORB's CDR
 * streams. create_codec checks the requested encoding and builds a CDRCodec bound to the ORB and
 * that minor version. Its encode side writes the byte order flag and then an Any, with or without
 * its TypeCode; its decode side reads the flag back before the data, and both sides turn MARSHAL
 * errors into the Codec's own exceptions.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;

/**
 * The ORB's CodecFactory initial reference: codecs of CDR encapsulations,
 * GIOP 1.0 to 1.2.
 */
public class CodecFactoryImpl extends LocalObject implements CodecFactory {

    protected final ORB orb;

    public CodecFactoryImpl(ORB orb) {
        this.orb = orb;
    }

    /**
     * @throws UnknownEncoding for any other encoding
     */
    public Codec create_codec(Encoding encoding) throws UnknownEncoding {
        // Only CDR encapsulation 1.0, 1.1 and 1.2 pass; for example major 1 with minor 3, or any
        // other format, gets UnknownEncoding.
        if (encoding.format != ENCODING_CDR_ENCAPS.value || encoding.major_version != 1
            || encoding.minor_version < 0 || encoding.minor_version > 2) {
            throw new UnknownEncoding();
        }
        return new CDRCodec((com.ibm.rmi.iiop.ORB) orb, encoding.minor_version);
    }

    /**
     * Encodes Anys, or their values, as CDR encapsulations.
     */
    static final class CDRCodec extends LocalObject implements Codec {

        private final com.ibm.rmi.iiop.ORB orb;

        private final byte minor;

        CDRCodec(com.ibm.rmi.iiop.ORB orb, byte minor) {
            this.orb = orb;
            this.minor = minor;
        }

        private byte[] encode(Any any, boolean withType) throws InvalidTypeForEncoding {
            try {
                CDROutputStream out = new CDROutputStream(orb, (byte) 1, minor);
                // An encapsulation starts with its byte order flag, which input() consumes before
                // decoding.
                out.putEndian();
                if (withType) {
                    out.write_any(any);
                } else {
                    // Without the TypeCode these bytes can be decoded only by decode_value, which
                    // is given the type.
                    any.write_value(out);
                }
                return out.toByteArray();
            } catch (MARSHAL e) {
                // MARSHAL while writing becomes InvalidTypeForEncoding, the error the Codec
                // interface declares for an Any it cannot encode.
                throw new InvalidTypeForEncoding(e.toString());
            }
        }

        private CDRInputStream input(byte[] data) {
            CDRInputStream in = new CDRInputStream(orb, data, data.length, 1, minor);
            // Reads the flag putEndian wrote, so the rest is read in the byte order it names.
            in.consumeEndian();
            return in;
        }

        public byte[] encode(Any any) throws InvalidTypeForEncoding {
            return encode(any, true);
        }

        public byte[] encode_value(Any any) throws InvalidTypeForEncoding {
            return encode(any, false);
        }

        public Any decode(byte[] data) throws FormatMismatch {
            try {
                return input(data).read_any();
            } catch (MARSHAL e) {
                throw new FormatMismatch(e.toString());
            }
        }

        public Any decode_value(byte[] data, TypeCode type) throws FormatMismatch, TypeMismatch {
            try {
                Any any = orb.create_any();
                // The TypeCode comes from the caller because encode_value wrote none.
                any.read_value(input(data), type);
                return any;
            } catch (MARSHAL e) {
                throw new FormatMismatch(e.toString());
            }
        }
    }
}
