package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A GIOP message received on a connection.
 */
public abstract class IIOPInputStream extends CDRInputStream {

    protected IIOPInputStream(com.ibm.rmi.iiop.ORB orb, byte[] buf, int count,
                              boolean littleEndian, int major, int minor) {
        super(orb, buf, count, littleEndian, major, minor);
    }

    /**
     * @return the connection the message came in on
     */
    public abstract Connection getConnection();

    /**
     * Asks the CodeBase the partner sent on the connection for the codebase
     * of the value.
     *
     * @return the codebase, or null
     */
    protected String codebase(String repositoryId) {
        // With no connection, or no CodeBase sent by the partner, there is nothing to ask, so the
        // codebase is null.
        byte[] ref = getConnection() == null ? null : getConnection().getCodeBaseRefByteArray();
        if (ref == null) {
            return null;
        }
        com.ibm.rmi.iiop.CDRInputStream in = new com.ibm.rmi.iiop.CDRInputStream(orb, ref, ref.length);
        // The reference bytes form an encapsulation whose first byte sets the byte order; it has
        // to be consumed before the IOR is read.
        in.consumeEndian();
        ObjectImpl codeBase = (ObjectImpl) orb.IORToObject(new com.ibm.rmi.IOR(in));
        try {
            // Calls the CodeBase operation implementation with the repository id; the reply is a
            // single string.
            OutputStream out = codeBase._request("implementation", true);
            out.write_string(repositoryId);
            return codeBase._invoke(out).read_string();
        } catch (ApplicationException | RemarshalException | SystemException e) {
            return null;
        }
    }
}
