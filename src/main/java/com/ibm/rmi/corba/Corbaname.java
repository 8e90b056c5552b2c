package com.ibm.rmi.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming._NamingContextExtStub;

/**
 * A corbaname: object URL, corbaname:&lt;addresses&gt;[/&lt;key&gt;][#&lt;name&gt;]:
 * the naming context at the corbaloc part, whose key is NameService unless
 * given, and the name resolved through it.
 */
public class Corbaname extends Corbaloc {

    private final String name;

    public Corbaname(String url) {
        // Only the part before the first '#' is the corbaloc, and its key is NameService unless
        // one is given. So "corbaname::host#a/b" resolves "a/b" in the NameService context at
        // host.
        super(url.indexOf('#') < 0 ? url : url.substring(0, url.indexOf('#')),
              "corbaname:".length(), "NameService");
        // With no '#', or nothing after it, the name is empty and resolve returns the context
        // itself.
        name = url.indexOf('#') < 0 ? "" : url.substring(url.indexOf('#') + 1);
    }

    /**
     * @return the naming context, or the object bound to the name in it
     */
    public org.omg.CORBA.Object resolve(ORB orb) {
        org.omg.CORBA.Object context = super.resolve(orb);
        if (name.length() == 0) {
            return context;
        }
        _NamingContextExtStub naming = new _NamingContextExtStub();
        // The stub shares the context's delegate, so resolve_str goes to the same object the
        // corbaloc part named.
        naming._set_delegate(((ObjectImpl) context)._get_delegate());
        try {
            return naming.resolve_str(name);
        } catch (UserException e) {
            // A naming user exception, such as NotFound, becomes BAD_PARAM with the original kept
            // as its cause.
            BAD_PARAM bad = new BAD_PARAM("Cannot resolve " + name + ": " + e, 1330446346,
                                          CompletionStatus.COMPLETED_NO);
            bad.initCause(e);
            throw bad;
        }
    }
}
