/*
 * Builds and runs one DII call. The constructor fills in defaults for absent parts, and the add
 * methods append Anys for the caller to fill. send writes each non-out argument to the stream from
 * the target's ClientDelegate. It then reads back the result and each non-in argument, in list
 * order. CORBA system exceptions and user exceptions are stored in env rather than thrown.
 * Deferred sends run on another thread; deferred, completed, poll_response and get_response
 * coordinate on the request's monitor.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.TypeCodePackage.BadKind;

/**
 * A DII request: it is sent through the target's ClientDelegate, with its
 * in and inout arguments, and reads back the result and the out and inout
 * arguments. Exceptions come back in its environment: a user exception of
 * its exception list as an UnknownUserException holding it.
 */
public class RequestImpl extends org.omg.CORBA.Request {

    private static final String CLASS = RequestImpl.class.getName();

    private final ORB orb;

    private final org.omg.CORBA.Object target;

    private Context ctx;

    private final String operation;

    private final NVList arguments;

    private final NamedValue result;

    private final ExceptionList exceptions;

    private final ContextList contexts;

    /**
     * Created here and cleared at the start of each send, so it reports only the most recent
     * outcome.
     */
    private final Environment env = new EnvironmentImpl();

    /**
     * Both flags are guarded by this request's monitor; deferred gates poll_response and
     * get_response, and done turns true once completed runs.
     */
    private boolean deferred = false;

    private boolean done = false;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation,
                       NVList arguments, NamedValue result, ExceptionList exceptions,
                       ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        this.arguments = arguments != null ? arguments : new NVListImpl(orb, 0);
        // Without a given result, a void-typed out value is created, so send reads no return value
        // and only the out and inout arguments.
        if (result == null) {
            result = new NamedValueImpl(orb, "", orb.create_any(), ARG_OUT.value);
            result.value().type(orb.get_primitive_tc(TCKind.tk_void));
        }
        this.result = result;
        this.exceptions = exceptions != null ? exceptions : new ExceptionListImpl();
        this.contexts = contexts != null ? contexts : new ContextListImpl(orb);
    }

    public org.omg.CORBA.Object target() { return target; }
    public String operation() { return operation; }
    public NVList arguments() { return arguments; }
    public NamedValue result() { return result; }
    public Environment env() { return env; }
    public ExceptionList exceptions() { return exceptions; }
    public ContextList contexts() { return contexts; }
    public Context ctx() { return ctx; }
    public void ctx(Context ctx) { this.ctx = ctx; }

    /**
     * Each adder returns the new argument's Any for the caller to fill; its place in the list
     * fixes its place in the marshalled request and reply.
     */
    public Any add_in_arg() { return arguments.add(ARG_IN.value).value(); }
    public Any add_named_in_arg(String name) { return arguments.add_item(name, ARG_IN.value).value(); }
    public Any add_inout_arg() { return arguments.add(ARG_INOUT.value).value(); }
    public Any add_named_inout_arg(String name) { return arguments.add_item(name, ARG_INOUT.value).value(); }
    public Any add_out_arg() { return arguments.add(ARG_OUT.value).value(); }
    public Any add_named_out_arg(String name) { return arguments.add_item(name, ARG_OUT.value).value(); }

    /**
     * Sets the TypeCode on the existing result Any; send decides from this type whether a return
     * value is read.
     */
    public void set_return_type(TypeCode type) {
        result.value().type(type);
    }

    public Any return_value() {
        return result.value();
    }

    public void invoke() {
        send(false);
    }

    public void send_oneway() {
        send(true);
    }

    /**
     * Sends the request, and unless it is oneway reads the reply; a
     * RemarshalException sends it again.
     */
    private void send(boolean oneway) {
        // Clearing first keeps an exception from an earlier invocation of this request from
        // lingering after a later success.
        env.clear();
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) target)._get_delegate();
        // The loop repeats only for RemarshalException; every other path returns or throws.
        while (true) {
            try {
                OutputStream out = (OutputStream) delegate.createRequest(target, operation, oneway, this);
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue nv = arguments.item(i);
                    // Only ARG_OUT is skipped, so IN and INOUT values are marshalled in list
                    // order.
                    if (nv.flags() != ARG_OUT.value) {
                        nv.value().write_value(out);
                    }
                }
                InputStream in = delegate.invoke(target, out);
                if (!oneway) {
                    Any r = result.value();
                    int kind = r.type().kind().value();
                    // void and null return types carry no bytes in the reply; reading one would
                    // consume the first out argument's data.
                    if (kind != TCKind._tk_void && kind != TCKind._tk_null) {
                        r.read_value(in, r.type());
                    }
                    for (int i = 0; i < arguments.count(); i++) {
                        NamedValue nv = arguments.item(i);
                        // OUT and INOUT values follow the return value and are read using the
                        // TypeCode each Any already has.
                        if (nv.flags() != ARG_IN.value) {
                            nv.value().read_value(in, nv.value().type());
                        }
                    }
                }
                return;
            } catch (RemarshalException e) {
                // After tracing, the next loop pass builds a fresh request stream and marshals the
                // arguments again.
                Trc.info(e, CLASS, "send");
            } catch (ApplicationException e) {
                env.exception(userException(e));
                return;
            } catch (SystemException e) {
                env.exception(e);
                return;
            } catch (Bounds e) {
                // Every index used is below count(), so Bounds is not expected here and is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * @return an UnknownUserException holding the exception if it is one of
     *         the exception list, else UNKNOWN
     */
    private Exception userException(ApplicationException e) {
        try {
            // The reply's repository id is compared with each listed TypeCode's id, and the first
            // match decodes the exception body into an Any.
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                if (tc.id().equals(e.getId())) {
                    Any any = orb.create_any();
                    any.read_value(e.getInputStream(), tc);
                    return new UnknownUserException(any);
                }
            }
        } catch (Bounds | BadKind ex) {
            throw new IllegalStateException(ex);
        }
        // A user exception absent from the list cannot be decoded without its TypeCode, so it is
        // reported as UNKNOWN with COMPLETED_MAYBE.
        return new UNKNOWN("User exception " + e.getId() + " is not in the exception list",
                           1330446337, CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Sends the request on a thread of its own; get_response and
     * poll_response tell when its reply has come.
     */
    public void send_deferred() {
        // A new thread is started for each call and this method returns at once; poll_response and
        // get_response then require the request to have been marked by deferred().
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    synchronized void deferred() {
        deferred = true;
        // Resetting done makes a request sent deferred again report pending until completed runs.
        done = false;
    }

    synchronized void completed() {
        done = true;
        // Wakes every thread blocked in get_response.
        notifyAll();
    }

    private void checkDeferred() {
        // Both polling methods raise BAD_INV_ORDER for a request never marked deferred.
        if (!deferred) {
            throw new BAD_INV_ORDER("The request was not sent deferred", 1330446341,
                                    CompletionStatus.COMPLETED_NO);
        }
    }

    public synchronized boolean poll_response() {
        checkDeferred();
        return done;
    }

    public synchronized void get_response() {
        checkDeferred();
        // The loop re-checks done after each wakeup, so only completed ends the wait.
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and get_response returns early, possibly
                // before the reply has arrived; poll_response still tells whether it has.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
