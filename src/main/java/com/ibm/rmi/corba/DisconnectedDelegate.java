/*
 * Serves as the delegate of a reference that no longer belongs to an ORB. Release and duplicate do
 * nothing, and existence and equivalence are answered locally from object identity. Every call
 * that would need a type check or a remote answer throws OBJECT_NOT_EXIST through one helper. No
 * state is held, so a single instance can back any number of objects.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;

/**
 * The delegate of an object that has been disconnected from its ORB: it
 * does not exist for remote use, and is equivalent only to itself.
 */
public class DisconnectedDelegate extends org.omg.CORBA_2_3.portable.Delegate {

    /**
     * A new exception is built for each throw so each carries its own stack trace; COMPLETED_NO
     * because nothing was ever sent.
     */
    private static OBJECT_NOT_EXIST disconnected() {
        return new OBJECT_NOT_EXIST("The object is disconnected from its ORB", 1229126533,
                                    CompletionStatus.COMPLETED_NO);
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        return true;
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
        // nothing is held for the object
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        // Equivalence is reference identity alone, which is consistent with duplicate handing back
        // the same object.
        return self == other;
    }

    public int hash(org.omg.CORBA.Object self, int max) {
        // Masking the sign bit keeps the identity hash non-negative, so the result lies in 0..max;
        // for example a hash of -7 becomes 2147483641, and with max 9 the result is 1.
        return (System.identityHashCode(self) & 0x7fffffff) % (max + 1);
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        throw disconnected();
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw disconnected();
    }

    public Request request(org.omg.CORBA.Object self, String operation) {
        throw disconnected();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList args, NamedValue result) {
        throw disconnected();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList args, NamedValue result, ExceptionList exceptions,
                                  ContextList contexts) {
        throw disconnected();
    }
}
