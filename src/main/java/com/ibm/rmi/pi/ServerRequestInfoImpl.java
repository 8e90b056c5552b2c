/*
 * Server-side request info that InterceptorManager.receiveRequest and sendReply pass to server
 * request interceptors. It takes the request id, operation and response flag from the
 * ServerRequestReader and gives the request its own slot array, sized like PICurrent's;
 * receiveRequest copies these slots to PICurrent between its two passes. The field next tracks
 * which interceptor's ending point runs next, and setReply and setException record the outcome
 * that reply_status and sending_exception report. Object id, adapter id and adapter name come from
 * the ORB's POACurrent when it has a dispatch. Reply contexts are kept in the added list and also
 * handed to the reader.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.USER_EXCEPTION;
import org.omg.PortableServer.Servant;

/**
 * What server request interceptors see of a request being dispatched to a
 * servant. The contexts they add go out with the reply.
 */
public class ServerRequestInfoImpl extends RequestInfoImpl implements ServerRequestInfo {

    /**
     * The reader the request came from; it also receives each reply context interceptors add.
     */
    final ServerRequestReader request;

    private final Object servant;

    /**
     * Set when an interceptor raises a system exception in sendReply; sending_exception reports it
     * ahead of the reply status.
     */
    private SystemException exception;

    /** The index of the interceptor whose ending point is next. */
    int next;

    /**
     * Its slots start empty.
     */
    public ServerRequestInfoImpl(ORB orb, ServerRequestReader request, Object servant) {
        // The slot count comes from the PICurrent the manager got in initComplete, so that must
        // have run before any request info is made.
        super(orb, request.getRequestId(), request.getOperation(), !request.isOneWay(),
              new Any[((InterceptorManager) orb.getInterceptorManager()).getPICurrent().slots().length]);
        for (int i = 0; i < slots.length; i++) {
            // Each slot starts as an empty Any, not null, so get_slot before any set_slot returns
            // an Any with no value.
            slots[i] = orb.create_any();
        }
        this.request = request;
        this.servant = servant;
    }

    void setReply(int status) {
        // status indexes this table, so it must lie from 0 to 3; the table's order maps it to
        // SUCCESSFUL, USER_EXCEPTION, SYSTEM_EXCEPTION or LOCATION_FORWARD.
        replyStatus = (short) new int[] { SUCCESSFUL.value, USER_EXCEPTION.value, SYSTEM_EXCEPTION.value,
                                          LOCATION_FORWARD.value }[status];
    }

    public void setException(SystemException e) {
        exception = e;
    }

    public Any sending_exception() {
        if (exception != null) {
            return exceptionAny(exception);
        }
        // With no recorded exception, only an exception reply status allows this call; any other
        // status raises BAD_INV_ORDER.
        if (replyStatus != SYSTEM_EXCEPTION.value && replyStatus != USER_EXCEPTION.value) {
            throw notNow();
        }
        // The reply's own exception is not held here, so an exception reply with none recorded is
        // reported as UNKNOWN with completion MAYBE.
        return exceptionAny(new UNKNOWN("", 1330446337, CompletionStatus.COMPLETED_MAYBE));
    }

    private String[] ids() {
        // A POA servant lists its interfaces itself, given no POA or id; any other servant is cast
        // to ObjectImpl and its _ids are used.
        return servant instanceof Servant ? ((Servant) servant)._all_interfaces(null, null)
               : ((ObjectImpl) servant)._ids();
    }

    /**
     * @return the object id of a POA object, else the user key
     */
    public byte[] object_id() {
        try {
            return ((org.omg.PortableServer.Current) orb.resolve_initial_references("POACurrent"))
                .get_object_id();
        } catch (Exception e) {
            // Outside a POA dispatch, resolving or querying POACurrent fails and the id falls back
            // to the bytes of the request's user key.
            return ((com.ibm.rmi.ObjectKey) request.getObjectKeyObject()).getUserKey().getBytes();
        }
    }

    public byte[] adapter_id() {
        try {
            return ((org.omg.PortableServer.Current) orb.resolve_initial_references("POACurrent"))
                .get_POA().id();
        } catch (Exception e) {
            // A request not dispatched through a POA has no adapter, shown as an empty id.
            return new byte[0];
        }
    }

    public String server_id() {
        return String.valueOf(((com.ibm.rmi.iiop.ORB) orb).getServerId());
    }

    public String orb_id() {
        return ((com.ibm.rmi.iiop.ORB) orb).getORBId();
    }

    public String[] adapter_name() {
        try {
            org.omg.PortableServer.POA poa = ((org.omg.PortableServer.Current)
                orb.resolve_initial_references("POACurrent")).get_POA();
            List<String> names = new ArrayList<String>();
            // Walks up to the root, inserting each name at the front, so a POA at RootPOA/a/b
            // gives RootPOA, a, b.
            for (; poa != null; poa = poa.the_parent()) {
                names.add(0, poa.the_name());
            }
            return names.toArray(new String[names.size()]);
        } catch (Exception e) {
            return new String[0];
        }
    }

    public String target_most_derived_interface() {
        // The first repository id of the servant is taken as its most derived interface.
        return ids()[0];
    }

    public boolean target_is_a(String id) {
        return servant instanceof Servant ? ((Servant) servant)._is_a(id)
               : Arrays.asList(ids()).contains(id);
    }

    public Policy get_server_policy(int type) {
        // No server policies are kept here, so every type raises INV_POLICY.
        throw new INV_POLICY("No server policy " + type, 1330446338, CompletionStatus.COMPLETED_NO);
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        CurrentImpl.check(slots, id);
        // Only the request's own array changes: receiveRequest copies it to PICurrent after
        // receive_request_service_contexts, so slots set at that point reach PICurrent while those
        // set in receive_request do not.
        slots[id] = data;
    }

    public ServiceContext get_request_service_context(int id) {
        List<ServiceContext> contexts = new ArrayList<ServiceContext>();
        // The request's contexts are converted afresh on each call, so changing the returned
        // struct does not alter the request.
        for (com.ibm.CORBA.iiop.ServiceContext c : request.getServiceContextList()) {
            contexts.add(toIOP(c));
        }
        return find(contexts, id);
    }

    public ServiceContext get_reply_service_context(int id) {
        // Only the contexts interceptors added for the reply are searched, not the request's.
        return find(added, id);
    }

    public void add_reply_service_context(ServiceContext context, boolean replace) {
        add(added, context, replace);
        // Besides the list kept for get_reply_service_context, the reader gets the context so it
        // goes out with the reply.
        request.addReplyContext(new com.ibm.rmi.ServiceContext(context.context_id, context.context_data));
    }
}
