/*
 * Gives client interceptors their view of one outgoing request, built from the ClientRequestImpl,
 * the target object and a snapshot of the calling thread's PICurrent slots. The invocation path
 * records the outcome through setReply, setException or setLocationForward, each of which sets the
 * reply status that the exception and forward queries then check. Reply contexts are read from the
 * stored ClientResponse, request contexts only from the list interceptors added, and the effective
 * profile and components from the IOR the request holds now.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.ClientRequestImpl;

import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * What client request interceptors see of a request: it has a copy of the
 * PICurrent slots of the thread that made it, and the contexts the
 * interceptors add go out with it.
 */
public class ClientRequestInfoImpl extends RequestInfoImpl implements ClientRequestInfo {

    private final ClientRequestImpl request;

    private final org.omg.CORBA.Object target;

    /**
     * Null until setReply gives one; the user exception id, the forwarded IOR and the reply
     * contexts are all read from it.
     */
    private ClientResponse reply;

    private Throwable exception;

    /** The index of the interceptor whose receive point is next. */
    int next = -1;

    public ClientRequestInfoImpl(ORB orb, ClientRequestImpl request, org.omg.CORBA.Object target,
                                 int requestId, String operation, boolean responseExpected) {
        // The slot array is cloned, so a later set_slot on the calling thread replaces an element
        // of the thread's own array and leaves this request's copy as it was.
        super(orb, requestId, operation, responseExpected,
              ((InterceptorManager) orb.getInterceptorManager()).getPICurrent().slots().clone());
        this.request = request;
        this.target = target;
    }

    /**
     * @return the service contexts interceptors added
     */
    public List<ServiceContext> getAddedContexts() {
        // The list itself is returned, so contexts interceptors add later still show through it.
        return added;
    }

    public void setReply(ClientResponse reply) {
        // Stored before the branches, because in the location forward case setLocationForward
        // reads the forwarded IOR from this reply.
        this.reply = reply;
        if (reply == null) {
            // With no reply, a request that expects one keeps its status, for example one set by
            // setException, while a oneway request counts as successful.
            replyStatus = response_expected() ? replyStatus : SUCCESSFUL.value;
        } else if (reply.isSystemException()) {
            replyStatus = SYSTEM_EXCEPTION.value;
        } else if (reply.isUserException()) {
            replyStatus = USER_EXCEPTION.value;
        } else if (reply.isLocationForward()) {
            setLocationForward(null);
        } else {
            replyStatus = SUCCESSFUL.value;
        }
    }

    public void setException(Throwable exception) {
        this.exception = exception;
        // Any Throwable that is not a SystemException is taken as a user exception.
        replyStatus = exception instanceof SystemException ? SYSTEM_EXCEPTION.value : USER_EXCEPTION.value;
    }

    /**
     * @param forward the object forwarded to, or null to take it from the
     *        reply
     */
    public void setLocationForward(org.omg.CORBA.Object forward) {
        replyStatus = LOCATION_FORWARD.value;
        // A given object wins; with none, it comes from the reply's forwarded IOR, and stays null
        // when there is no reply either.
        this.forward = forward != null || reply == null ? forward
                       : orb.IORToObject(reply.getForwardedIOR());
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public org.omg.CORBA.Object effective_target() {
        // Built from the IOR the request holds now, not from the target object given at
        // construction.
        return orb.IORToObject(request.getIOR());
    }

    public TaggedProfile effective_profile() {
        CDROutputStream out = new CDROutputStream((com.ibm.rmi.iiop.ORB) orb);
        ((Profile) request.getIOR().getProfile()).write(out);
        byte[] b = out.toByteArray();
        // The profile's written form minus its first eight bytes becomes the profile data.
        return new TaggedProfile(Profile.TAG_INTERNET_IOP, Arrays.copyOfRange(b, 8, b.length));
    }

    /**
     * @return the system exception, or UNKNOWN for a user exception, whose
     *         TypeCode is not known here
     */
    public Any received_exception() {
        if (exception instanceof SystemException) {
            return exceptionAny((SystemException) exception);
        }
        // Besides a system exception passed to setException, only a user exception status has
        // anything to report.
        if (replyStatus != USER_EXCEPTION.value) {
            throw notNow();
        }
        return exceptionAny(new UNKNOWN(received_exception_id(), 1330446337,
                                        CompletionStatus.COMPLETED_YES));
    }

    public String received_exception_id() {
        if (exception instanceof SystemException) {
            return id((SystemException) exception);
        }
        if (replyStatus != USER_EXCEPTION.value || reply == null) {
            throw notNow();
        }
        // The id is peeked from the reply, which keeps the exception itself unread.
        return reply.peekUserExceptionId();
    }

    public TaggedComponent get_effective_component(int id) {
        // get_effective_components throws BAD_PARAM when the profile has no such component, so
        // index 0 always exists here.
        return get_effective_components(id)[0];
    }

    public TaggedComponent[] get_effective_components(int id) {
        byte[][] data = ((Profile) request.getIOR().getProfile()).getComponents(id);
        if (data.length == 0) {
            throw new BAD_PARAM("No component " + id, 1330446364, CompletionStatus.COMPLETED_NO);
        }
        TaggedComponent[] components = new TaggedComponent[data.length];
        for (int i = 0; i < data.length; i++) {
            components[i] = new TaggedComponent(id, data[i]);
        }
        return components;
    }

    public Policy get_request_policy(int type) {
        // No client policies are kept, so every type gets INV_POLICY.
        throw new INV_POLICY("No client policies", 1330446337, CompletionStatus.COMPLETED_NO);
    }

    public void add_request_service_context(ServiceContext context, boolean replace) {
        add(added, context, replace);
    }

    public ServiceContext get_request_service_context(int id) {
        // Only the contexts added through add_request_service_context are searched.
        return find(added, id);
    }

    public ServiceContext get_reply_service_context(int id) {
        com.ibm.CORBA.iiop.ServiceContext c = reply == null ? null : reply.getServiceContext(id);
        if (c == null) {
            // A missing reply and a reply without the context both end here.
            throw noContext(id);
        }
        return toIOP(c);
    }
}
