package com.ibm.rmi.poa;

import com.ibm.rmi.iiop.ORB;

import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * The delegate of a servant: its ORB, POA, object id and reference, from
 * the request dispatched to it or else from its default POA, the root POA.
 */
public class DelegateImpl implements org.omg.PortableServer.portable.Delegate {

    protected final ORB orb;

    public DelegateImpl(ORB orb) {
        this.orb = orb;
    }

    private static OBJ_ADAPTER failed(Exception e) {
        // The cause is kept for tracing.
        OBJ_ADAPTER ex = new OBJ_ADAPTER(e.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
        ex.initCause(e);
        return ex;
    }

    public org.omg.CORBA.ORB orb(Servant self) {
        return orb;
    }

    /**
     * @return the reference of the request dispatched to the servant, or
     *         its reference in its POA, which may activate it implicitly
     */
    public org.omg.CORBA.Object this_object(Servant self) {
        try {
            // servant_to_reference activates the servant implicitly if its POA allows it and the
            // servant is not yet active.
            return poa(self).servant_to_reference(self);
        } catch (ServantNotActive | WrongPolicy e) {
            throw failed(e);
        }
    }

    public POA poa(Servant self) {
        Object[] current = POACurrent.current();
        // The dispatch context counts only if this servant, compared by identity, is the one being
        // dispatched; otherwise its default POA is used.
        return current != null && current[2] == self ? (POA) current[0] : self._default_POA();
    }

    public byte[] object_id(Servant self) {
        try {
            return poa(self).servant_to_id(self);
        } catch (ServantNotActive | WrongPolicy e) {
            throw failed(e);
        }
    }

    public POA default_POA(Servant self) {
        try {
            // The default POA is the root POA; InvalidName becomes OBJ_ADAPTER.
            return (POA) orb.resolve_initial_references("RootPOA");
        } catch (InvalidName e) {
            throw failed(e);
        }
    }

    public boolean is_a(Servant self, String repositoryId) {
        Object[] current = POACurrent.current();
        boolean here = current != null && current[2] == self;
        // Every servant is a CORBA Object. The POA and object id are passed only while this
        // servant's own request is dispatched, else null.
        return repositoryId.equals("IDL:omg.org/CORBA/Object:1.0")
            || Arrays.asList(self._all_interfaces(here ? (POA) current[0] : null,
                                                  here ? (byte[]) current[1] : null))
                     .contains(repositoryId);
    }

    /**
     * @return false: a servant exists where it is
     */
    public boolean non_existent(Servant self) {
        return false;
    }

    public org.omg.CORBA.Object get_interface_def(Servant self) {
        throw new NO_IMPLEMENT("There is no interface repository", 1330446337,
                               CompletionStatus.COMPLETED_NO);
    }
}
