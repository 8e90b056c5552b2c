/*
 * Holds what request interceptors on either side can ask about a request: its id, operation,
 * whether a reply is expected, its slot array and the reply state that a subclass sets. Accessors
 * that need a reply status throw BAD_INV_ORDER until one is set, and those for arguments, result,
 * exceptions and contexts always throw NO_RESOURCES. Static helpers find and add IOP service
 * contexts in lists and turn a system exception into an Any holding its repository id, minor code
 * and completion status.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.Messaging.SYNC_WITH_TARGET;
import org.omg.Messaging.SYNC_WITH_TRANSPORT;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;

/**
 * What request interceptors see of a request, on either side. The
 * arguments, result, exceptions and contexts of the operation are not
 * available: requests are made by stubs.
 */
abstract class RequestInfoImpl extends LocalObject {

    protected final ORB orb;

    private final int requestId;

    private final String operation;

    private final boolean responseExpected;

    /**
     * One Any per allocated slot id; get_slot checks the id against this array through
     * CurrentImpl.check before indexing it.
     */
    protected final Any[] slots;

    /** The service contexts interceptors add. */
    protected final List<ServiceContext> added = new ArrayList<ServiceContext>();

    /** The reply status, or -1 before the reply. */
    protected short replyStatus = -1;

    /**
     * Read only by forward_reference, and only once replyStatus is LOCATION_FORWARD.
     */
    protected org.omg.CORBA.Object forward;

    RequestInfoImpl(ORB orb, int requestId, String operation, boolean responseExpected, Any[] slots) {
        this.orb = orb;
        this.requestId = requestId;
        this.operation = operation;
        this.responseExpected = responseExpected;
        this.slots = slots;
    }

    private static NO_RESOURCES unavailable() {
        return new NO_RESOURCES("Not available to interceptors", 1330446337,
                                CompletionStatus.COMPLETED_NO);
    }

    /**
     * Package-visible so a subclass can raise the same error from its own interception point
     * checks.
     */
    static BAD_INV_ORDER notNow() {
        return new BAD_INV_ORDER("Not available at this interception point", 1330446350,
                                 CompletionStatus.COMPLETED_NO);
    }

    public int request_id() { return requestId; }
    public String operation() { return operation; }
    public boolean response_expected() { return responseExpected; }
    public Parameter[] arguments() { throw unavailable(); }
    public TypeCode[] exceptions() { throw unavailable(); }
    public String[] contexts() { throw unavailable(); }
    public String[] operation_context() { throw unavailable(); }
    public Any result() { throw unavailable(); }

    /**
     * @return SYNC_WITH_TARGET for a request that expects a reply, else
     *         SYNC_WITH_TRANSPORT
     */
    public short sync_scope() {
        // A oneway request has no reply to wait for, so it is reported as synchronized with the
        // transport only.
        return responseExpected ? SYNC_WITH_TARGET.value : SYNC_WITH_TRANSPORT.value;
    }

    public short reply_status() {
        // replyStatus stays -1 until a reply status is set, so reply_status is refused at points
        // before the reply.
        if (replyStatus < 0) {
            throw notNow();
        }
        return replyStatus;
    }

    public org.omg.CORBA.Object forward_reference() {
        if (replyStatus != LOCATION_FORWARD.value) {
            throw notNow();
        }
        return forward;
    }

    public Any get_slot(int id) throws InvalidSlot {
        CurrentImpl.check(slots, id);
        return slots[id];
    }

    /**
     * Converts the ORB's service context to the IOP struct interceptors work with, carrying its id
     * and data.
     */
    static ServiceContext toIOP(com.ibm.CORBA.iiop.ServiceContext c) {
        return new ServiceContext(c.getId(), c.getContextData());
    }

    /**
     * @throws BAD_PARAM if there is no context of the id
     */
    static ServiceContext find(List<ServiceContext> contexts, int id) {
        // Returns the first context with the id, searching in list order.
        for (ServiceContext c : contexts) {
            if (c.context_id == id) {
                return c;
            }
        }
        // A missing id raises BAD_PARAM instead of returning null, so callers never get null back.
        throw noContext(id);
    }

    static BAD_PARAM noContext(int id) {
        return new BAD_PARAM("No service context " + id, 1330446362, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Adds a context, or replaces one of its id if replace is true.
     */
    static void add(List<ServiceContext> contexts, ServiceContext context, boolean replace) {
        // A replaced context keeps its position in the list; a new id is appended at the end.
        for (int i = 0; i < contexts.size(); i++) {
            if (contexts.get(i).context_id == context.context_id) {
                if (!replace) {
                    // Without replace, a second context of the same id is refused with
                    // BAD_INV_ORDER rather than added twice.
                    throw new BAD_INV_ORDER("Service context " + context.context_id + " exists",
                                            1330446351, CompletionStatus.COMPLETED_NO);
                }
                contexts.set(i, context);
                return;
            }
        }
        contexts.add(context);
    }

    static String id(SystemException e) {
        String name = e.getClass().getName();
        // The package is dropped and the class's own name used, e.g. org.omg.CORBA.NO_RESOURCES
        // gives IDL:omg.org/CORBA/NO_RESOURCES:1.0.
        return "IDL:omg.org/CORBA/" + name.substring(name.lastIndexOf('.') + 1) + ":1.0";
    }

    /**
     * @return an Any holding the system exception: its id, minor code and
     *         completion status
     */
    Any exceptionAny(SystemException e) {
        // The exception's TypeCode is a struct of a minor member, an unsigned long, and a
        // completed member of this CompletionStatus enum, whose member order gives the ordinals
        // written below.
        TypeCode completion = orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0",
            "CompletionStatus", new String[] { "COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE" });
        TypeCode tc = orb.create_exception_tc(id(e), e.getClass().getSimpleName(), new StructMember[] {
            new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
            new StructMember("completed", completion, null) });
        // The exception is written in its marshalled form: repository id, minor code, then the
        // completion status ordinal, e.g. COMPLETED_NO is written as 1.
        OutputStream out = orb.create_output_stream();
        out.write_string(id(e));
        out.write_ulong(e.minor);
        out.write_ulong(e.completed.value());
        Any any = orb.create_any();
        // The Any reads back what was just written, under the exception's TypeCode, so it holds
        // the value in the form a receiver would decode.
        any.read_value(out.create_input_stream(), tc);
        return any;
    }
}
