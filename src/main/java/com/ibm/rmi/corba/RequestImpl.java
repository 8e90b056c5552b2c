package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * A DII request.
 */
public class RequestImpl extends org.omg.CORBA.Request {

    // filled by: Dynamic invocation: DII requests and DynamicImplementation servants
    public RequestImpl(ORB orb, org.omg.CORBA.Object target, org.omg.CORBA.Context ctx, String operation, org.omg.CORBA.NVList arguments, org.omg.CORBA.NamedValue result, org.omg.CORBA.ExceptionList exceptions, org.omg.CORBA.ContextList contexts) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object target() { throw new NO_IMPLEMENT(); }
    public String operation() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.NVList arguments() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.NamedValue result() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Environment env() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.ExceptionList exceptions() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.ContextList contexts() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Context ctx() { throw new NO_IMPLEMENT(); }
    public void ctx(org.omg.CORBA.Context a) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any add_in_arg() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any add_named_in_arg(String a) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any add_inout_arg() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any add_named_inout_arg(String a) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any add_out_arg() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any add_named_out_arg(String a) { throw new NO_IMPLEMENT(); }
    public void set_return_type(org.omg.CORBA.TypeCode a) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any return_value() { throw new NO_IMPLEMENT(); }
    public void invoke() { throw new NO_IMPLEMENT(); }
    public void send_oneway() { throw new NO_IMPLEMENT(); }
    public void send_deferred() { throw new NO_IMPLEMENT(); }
    public boolean poll_response() { throw new NO_IMPLEMENT(); }
    public void get_response() throws org.omg.CORBA.WrongTransaction { throw new NO_IMPLEMENT(); }
}
