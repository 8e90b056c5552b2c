/*
 * Adapts a received request to the dynamic skeleton interface. The servant supplies an NVList
 * naming the argument types, which is filled from the request stream, and reply builds the
 * response from what the servant set.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCodePackage.BadKind;

/**
 * The request a DynamicImplementation servant is invoked with: its
 * arguments are read by the TypeCodes of the NVList it gives, and the reply
 * carries its result and out arguments, or its exception.
 */
public class ServerRequestImpl extends org.omg.CORBA.ServerRequest {

    private final ServerRequestReader request;

    private NVList arguments;

    private Any result;

    private Any exception;

    ServerRequestImpl(ServerRequestReader request) {
        this.request = request;
    }

    public String operation() {
        return request.getOperation();
    }

    public void arguments(NVList args) {
        // Arguments are consumed from the request stream, so they can be taken only once.
        if (arguments != null) {
            throw new BAD_INV_ORDER("arguments() was called before", 1330446344,
                                    CompletionStatus.COMPLETED_NO);
        }
        arguments = args;
        try {
            for (int i = 0; i < args.count(); i++) {
                NamedValue nv = args.item(i);
                // In and inout values are read in list order, each using its own Any's TypeCode;
                // out values stay as the servant gave them.
                if (nv.flags() != ARG_OUT.value) {
                    nv.value().read_value(request, nv.value().type());
                }
            }
        } catch (Bounds e) {
            // Bounds is raised only for an index out of range, which the loop bound excludes, so
            // it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public void set_result(Any value) {
        result = value;
    }

    public void set_exception(Any value) {
        exception = value;
    }

    public Context ctx() {
        throw new NO_IMPLEMENT("Contexts are not sent", 1330446337, CompletionStatus.COMPLETED_NO);
    }

    /**
     * @return the reply: a system or user exception, or the result and the
     *         out and inout arguments
     */
    com.ibm.CORBA.iiop.ServerResponse reply() throws Bounds, BadKind {
        if (exception != null) {
            // A repository id under IDL:omg.org/CORBA/ marks a system exception, which is decoded
            // from the Any's stream and sent as a system exception reply; any other exception is
            // written as a user exception.
            if (exception.type().id().startsWith("IDL:omg.org/CORBA/")) {
                org.omg.CORBA.portable.InputStream in = exception.create_input_stream();
                return request.createSystemExceptionResponse(GIOPImpl.readSystemException((CDRReader) in));
            }
            org.omg.CORBA.portable.OutputStream out = request.createExceptionReply();
            exception.write_value(out);
            return (com.ibm.CORBA.iiop.ServerResponse) out;
        }
        org.omg.CORBA.portable.OutputStream out = request.createReply();
        // With no result set, none is written, as for a void operation. Out and inout values then
        // follow in list order, and none are written if arguments was never called.
        if (result != null) {
            result.write_value(out);
        }
        for (int i = 0; arguments != null && i < arguments.count(); i++) {
            NamedValue nv = arguments.item(i);
            if (nv.flags() != ARG_IN.value) {
                nv.value().write_value(out);
            }
        }
        return (com.ibm.CORBA.iiop.ServerResponse) out;
    }
}
