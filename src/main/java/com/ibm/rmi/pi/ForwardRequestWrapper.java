package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Carries a server interceptor's ForwardRequest out of the dispatch of a
 * request, so that the reply becomes a LOCATION_FORWARD.
 */
public class ForwardRequestWrapper extends RuntimeException {

    public final ForwardRequest forward;

    public ForwardRequestWrapper(ForwardRequest forward) {
        // Unchecked, so it can pass through dispatch methods that do not declare ForwardRequest;
        // the wrapped exception is also its cause.
        super(forward);
        this.forward = forward;
    }
}
