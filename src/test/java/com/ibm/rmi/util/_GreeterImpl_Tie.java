/*
 * Serves Greeter calls on the server side. The ORB passes _invoke an operation name and a request
 * stream; it reads the name argument, calls the Greeter given to setTarget, and writes the
 * returned string into a reply created by the response handler. setTarget must run before any
 * request arrives, or greet is called on null. orb(ORB) connects this object to an ORB, and
 * deactivate later disconnects it.
 */
package com.ibm.rmi.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/** The tie of a Greeter implementation, as a stub compiler writes it. */
public class _GreeterImpl_Tie extends ObjectImpl implements Tie {

    private Greeter target;

    public String[] _ids() {
        return new String[] { "RMI:com.ibm.rmi.util.Greeter:0000000000000000" };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        // Greet is the only operation handled; any other name raises BAD_OPERATION carrying that
        // name.
        if (!op.equals("greet")) {
            throw new BAD_OPERATION(op);
        }
        try {
            // Reads the argument as a String value, the same form the stub writes.
            String name = (String) ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(String.class);
            OutputStream out = rh.createReply();
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(target.greet(name), String.class);
            return out;
        } catch (RemoteException e) {
            // A RemoteException from the target is wrapped so it reaches the client as a system
            // exception.
            throw new UnknownException(e);
        }
    }

    public org.omg.CORBA.Object thisObject() { return this; }
    public void deactivate() { _orb().disconnect(this); }
    public ORB orb() { return _orb(); }
    public void orb(ORB orb) { orb.connect(this); }
    /**
     * A Remote that is not a Greeter fails here with ClassCastException.
     */
    public void setTarget(Remote target) { this.target = (Greeter) target; }
    public Remote getTarget() { return target; }
}
