package com.ibm.rmi.io;

import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.util.RepositoryId;

import java.io.Externalizable;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SendingContext.RunTime;

/**
 * Writes and reads the body of a value as the ORB's CDR streams do: its
 * Java serialization, as a sequence of octets.
 */
public class ValueHandlerImpl implements ValueHandler {

    public void writeValue(OutputStream out, Serializable value) {
        byte[] body = CDRWriter.serialize(value);
        // The body is length-prefixed; readValue reads the long count first, then that many
        // octets.
        out.write_long(body.length);
        out.write_octet_array(body, 0, body.length);
    }

    /**
     * Reads the body; its classes are loaded through the loader of clz
     * first.
     */
    public Serializable readValue(InputStream in, int offset, Class clz, String repositoryId,
                                  RunTime sender) {
        // offset, repositoryId and sender are not used; the length is the long that writeValue
        // wrote.
        byte[] body = new byte[in.read_long()];
        in.read_octet_array(body, 0, body.length);
        // With no clz, null is passed as the loader.
        return CDRReader.deserialize(body, 0, body.length,
                                     clz == null ? null : clz.getClassLoader(), null, null);
    }

    public String getRMIRepositoryID(Class clz) {
        return RepositoryId.createForAnyType(clz);
    }

    /**
     * @return true for a class that is Externalizable or writes its own
     *         serial form
     */
    public boolean isCustomMarshaled(Class clz) {
        if (Externalizable.class.isAssignableFrom(clz)) {
            return true;
        }
        try {
            // Only a writeObject declared by clz itself counts; one declared in a superclass does
            // not.
            clz.getDeclaredMethod("writeObject", ObjectOutputStream.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * @return a CodeBase servant, not yet connected to an ORB
     */
    public RunTime getRunTimeCodeBase() {
        // Each call makes a new servant whose partner version is 0.0 until it is set.
        return new CodeBase_Tie(new FVDCodeBaseImpl());
    }

    /**
     * @return what the value's writeReplace method gives, or the value
     */
    public Serializable writeReplace(Serializable value) {
        // Searches from the value's class upward; the first writeReplace found is called, even a
        // private one declared in a superclass.
        for (Class c = value.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("writeReplace");
                m.setAccessible(true);
                return (Serializable) m.invoke(value);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                // Also covers an exception thrown by writeReplace itself, which arrives wrapped in
                // InvocationTargetException.
                throw new IllegalStateException(e);
            }
        }
        return value;
    }
}
