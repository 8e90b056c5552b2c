package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableInterceptor.Interceptor;

/**
 * Runs the ORB's ORBInitializers and keeps the interceptors they register.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {

    protected final ORB orb;

    protected final List<Interceptor> clientInterceptors = new ArrayList<Interceptor>();

    protected final List<Interceptor> serverInterceptors = new ArrayList<Interceptor>();

    protected CurrentImpl piCurrent;

    public InterceptorManager(ORB orb) {
        this.orb = orb;
    }

    /**
     * Runs pre_init of the ORBInitializer classes named.
     *
     * @return what runPostInit needs to run post_init
     */
    public Object runPreInit(List initializerClassNames) {
        if (initializerClassNames.isEmpty()) {
            return initializerClassNames;
        }
        // filled by: Portable interceptors: ORBInitializers, request interceptors, PICurrent, CodecFactory
        throw new NO_IMPLEMENT();
    }

    /**
     * Runs post_init of the ORBInitializers that runPreInit ran.
     */
    public void runPostInit(Object initializers) {
        if (((List) initializers).isEmpty()) {
            return;
        }
        // filled by: Portable interceptors: ORBInitializers, request interceptors, PICurrent, CodecFactory
        throw new NO_IMPLEMENT();
    }

    /**
     * Completes the initialization with the ORB's PICurrent.
     */
    public void initComplete(CurrentImpl current) {
        piCurrent = current;
    }

    public CurrentImpl getPICurrent() {
        return piCurrent;
    }

    public synchronized Interceptor[] getInterceptors() {
        List<Interceptor> all = new ArrayList<Interceptor>(clientInterceptors);
        all.addAll(serverInterceptors);
        return all.toArray(new Interceptor[all.size()]);
    }

    public synchronized boolean haveClientInterceptors() {
        return !clientInterceptors.isEmpty();
    }

    // filled by: Portable interceptors: ORBInitializers, request interceptors, PICurrent, CodecFactory
    public void iterateReceiveReply(ClientRequestInfoImpl info) { throw new NO_IMPLEMENT(); }
    public void iterateReceiveException(ClientRequestInfoImpl info) { throw new NO_IMPLEMENT(); }
    public void iterateReceiveOther(ClientRequestInfoImpl info) { throw new NO_IMPLEMENT(); }
}
