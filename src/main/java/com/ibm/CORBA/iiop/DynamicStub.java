package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A dynamic proxy stub; the ObjectImpl it wraps holds the delegate.
 */
public interface DynamicStub {

    /**
     * Callers get and set the delegate on this ObjectImpl, not on the proxy.
     */
    ObjectImpl getStub();
}
