/*
 * Gives ORBInitializers, during pre_init and post_init, the ORB's arguments, ORB id and initial
 * references, and lets them register interceptors, slots and policy factories. Registrations go
 * straight into the InterceptorManager's interceptor lists and slot counter. Once
 * InterceptorManager.runPostInit calls complete(), each method that calls check raises
 * OBJECT_NOT_EXIST, so initializers can no longer change the manager.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

/**
 * What ORBInitializers get to set up the ORB; it is of no use once the
 * ORB is initialized.
 */
class ORBInitInfoImpl extends LocalObject implements ORBInitInfo {

    private final InterceptorManager manager;

    private final com.ibm.CORBA.iiop.ORB orb;

    /**
     * Set by complete() and never reset, so the info stays unusable from then on.
     */
    private boolean complete = false;

    ORBInitInfoImpl(InterceptorManager manager) {
        this.manager = manager;
        // The manager's ORB is cast to the iiop ORB, which supplies the arguments, ORB id, initial
        // references and policy factory registration used below.
        this.orb = (com.ibm.CORBA.iiop.ORB) manager.orb;
    }

    void complete() {
        complete = true;
    }

    private void check() {
        if (complete) {
            throw new OBJECT_NOT_EXIST("The ORB is initialized", 1330446338,
                                       CompletionStatus.COMPLETED_NO);
        }
    }

    public String[] arguments() {
        check();
        String[] args = orb.getArguments();
        // A clone is returned so an initializer cannot change the ORB's array; an ORB with no
        // arguments gives an empty array rather than null.
        return args == null ? new String[0] : args.clone();
    }

    public String orb_id() {
        check();
        return orb.getORBId();
    }

    public CodecFactory codec_factory() {
        try {
            // Goes through resolve_initial_references, so it is also refused after complete();
            // since this method declares no exception, an InvalidName is rethrown unchecked.
            return (CodecFactory) resolve_initial_references("CodecFactory");
        } catch (InvalidName e) {
            throw new IllegalStateException(e);
        }
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        check();
        try {
            orb.register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            // The ORB's own InvalidName becomes the PortableInterceptor InvalidName that this
            // interface declares, keeping its message.
            throw new InvalidName(e.getMessage());
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        check();
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(e.getMessage());
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor i) throws DuplicateName {
        check();
        // The manager adds under its lock; a nonempty name already in the list raises
        // DuplicateName, while empty names may repeat.
        manager.add(manager.clientInterceptors, i);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor i) throws DuplicateName {
        check();
        manager.add(manager.serverInterceptors, i);
    }

    public void add_ior_interceptor(IORInterceptor i) throws DuplicateName {
        check();
        manager.add(manager.iorInterceptors, i);
    }

    public int allocate_slot_id() {
        check();
        // Slot ids count up from 0 across all initializers; the manager passes the total to
        // PICurrent in initComplete.
        return manager.allocateSlot();
    }

    public void register_policy_factory(int type, PolicyFactory factory) {
        check();
        orb.register_policy_factory(type, factory);
    }
}
