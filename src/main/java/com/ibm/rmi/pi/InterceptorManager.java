package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.ServerResponseImpl;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.SystemException;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

/**
 * Runs the ORB's ORBInitializers and keeps the interceptors they register;
 * it calls the interceptors at their points. A client request's receive
 * points go on from the interceptor before the one that last ran, so that
 * each interceptor is called once even when one of them raises.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {

    private static final String CLASS = InterceptorManager.class.getName();

    protected final ORB orb;

    /**
     * The three lists are read without the lock at every interception point; ORBInitInfoImpl
     * refuses adds once complete has run, so after that they stay as they are.
     */
    protected final List<ClientRequestInterceptor> clientInterceptors = new ArrayList<ClientRequestInterceptor>();

    protected final List<ServerRequestInterceptor> serverInterceptors = new ArrayList<ServerRequestInterceptor>();

    protected final List<IORInterceptor> iorInterceptors = new ArrayList<IORInterceptor>();

    /**
     * Slot ids are handed out from 0 up during initialization; initComplete passes the final count
     * to PICurrent.
     */
    private int slots = 0;

    protected CurrentImpl piCurrent;

    public InterceptorManager(ORB orb) {
        this.orb = orb;
    }

    /**
     * Runs pre_init of the ORBInitializer classes named; one that cannot be
     * made, or raises, is reported and passed over.
     *
     * @return what runPostInit needs to run post_init
     */
    public Object runPreInit(List initializerClassNames) {
        ORBInitInfoImpl info = new ORBInitInfoImpl(this);
        List<ORBInitializer> initializers = new ArrayList<ORBInitializer>();
        for (Object name : initializerClassNames) {
            try {
                // A failed class lookup, cast or construction is caught below, together with
                // failures of pre_init.
                Class c = Class.forName((String) name, true,
                                        Thread.currentThread().getContextClassLoader());
                ORBInitializer initializer = (ORBInitializer) c.getDeclaredConstructor().newInstance();
                // The initializer is listed before pre_init runs, so one whose pre_init raises
                // still gets post_init.
                initializers.add(initializer);
                initializer.pre_init(info);
            } catch (Exception e) {
                Trc.ffdc(e, CLASS, "runPreInit");
            }
        }
        // runPostInit unpacks this pair by position: [0] the initializers, [1] the info.
        return new Object[] { initializers, info };
    }

    /**
     * Runs post_init of the ORBInitializers that runPreInit made.
     */
    public void runPostInit(Object initializers) {
        // complete runs only after every post_init, so post_init may still register; after it the
        // info raises on use.
        Object[] run = (Object[]) initializers;
        for (Object initializer : (List) run[0]) {
            try {
                ((ORBInitializer) initializer).post_init((ORBInitInfoImpl) run[1]);
            } catch (SystemException e) {
                Trc.ffdc(e, CLASS, "runPostInit");
            }
        }
        ((ORBInitInfoImpl) run[1]).complete();
    }

    /**
     * Completes the initialization with the ORB's PICurrent, which gets the
     * slots allocated.
     */
    public synchronized void initComplete(CurrentImpl current) {
        piCurrent = current;
        // Holds the lock that allocateSlot takes.
        current.setSlotCount(slots);
    }

    public CurrentImpl getPICurrent() {
        return piCurrent;
    }

    synchronized int allocateSlot() {
        return slots++;
    }

    synchronized <T extends Interceptor> void add(List<T> list, T interceptor) throws DuplicateName {
        String name = interceptor.name();
        for (T other : list) {
            // Only named interceptors must be unique, and only within their own list; any number
            // with an empty name can be added.
            if (name.length() > 0 && name.equals(other.name())) {
                throw new DuplicateName(name);
            }
        }
        list.add(interceptor);
    }

    public synchronized Interceptor[] getInterceptors() {
        // The order is client, then server, then IOR interceptors.
        List<Interceptor> all = new ArrayList<Interceptor>(clientInterceptors);
        all.addAll(serverInterceptors);
        all.addAll(iorInterceptors);
        return all.toArray(new Interceptor[all.size()]);
    }

    public synchronized boolean haveClientInterceptors() {
        return !clientInterceptors.isEmpty();
    }

    public synchronized boolean haveServerInterceptors() {
        return !serverInterceptors.isEmpty();
    }

    public void iterateSendRequest(ClientRequestInfoImpl info) throws ForwardRequest {
        for (int i = 0; i < clientInterceptors.size(); i++) {
            clientInterceptors.get(i).send_request(info);
            // next is set only after send_request returns, so an interceptor that raises gets no
            // receive point; with three interceptors where the second raises, next stays 0 and
            // only the first gets one.
            info.next = i;
        }
    }

    public void iterateReceiveReply(ClientRequestInfoImpl info) {
        while (info.next >= 0) {
            // next drops before the call, so an interceptor that raises is not called again when
            // another receive point follows.
            clientInterceptors.get(info.next--).receive_reply(info);
        }
    }

    public void iterateReceiveException(ClientRequestInfoImpl info) throws ForwardRequest {
        while (info.next >= 0) {
            clientInterceptors.get(info.next--).receive_exception(info);
        }
    }

    public void iterateReceiveOther(ClientRequestInfoImpl info) throws ForwardRequest {
        while (info.next >= 0) {
            clientInterceptors.get(info.next--).receive_other(info);
        }
    }

    /**
     * Runs receive_request_service_contexts, then copies the request's slots
     * to the thread's PICurrent for the servant, then runs receive_request;
     * a ForwardRequest comes out as a ForwardRequestWrapper.
     */
    public void receiveRequest(ServerRequestInfoImpl info) {
        // Every server interceptor gets an ending point from sendReply, whether or not its receive
        // points ran.
        info.next = serverInterceptors.size() - 1;
        try {
            for (ServerRequestInterceptor si : serverInterceptors) {
                si.receive_request_service_contexts(info);
            }
            // The copy comes before receive_request, so the servant sees slots set in
            // receive_request_service_contexts; a set_slot in receive_request changes info.slots
            // only.
            System.arraycopy(info.slots, 0, piCurrent.slots(), 0, info.slots.length);
            for (ServerRequestInterceptor si : serverInterceptors) {
                si.receive_request(info);
            }
        } catch (ForwardRequest fr) {
            throw new ForwardRequestWrapper(fr);
        }
    }

    /**
     * Runs send_reply, send_exception or send_other, in reverse order, by
     * the reply status, on the interceptors that have not run one yet; a
     * system exception an interceptor raises replaces the reply.
     *
     * @return the last system exception an interceptor raised, or null
     */
    public SystemException sendReply(ServerRequestInfoImpl info, int status) {
        SystemException raised = null;
        while (info.next >= 0) {
            // Set on every pass because status turns to SYSTEM_EXCEPTION when an interceptor
            // raises one; the rest then get send_exception.
            info.setReply(status);
            ServerRequestInterceptor si = serverInterceptors.get(info.next--);
            try {
                if (status == ServerResponseImpl.NO_EXCEPTION) {
                    si.send_reply(info);
                } else if (status == ServerResponseImpl.LOCATION_FORWARD) {
                    si.send_other(info);
                } else {
                    si.send_exception(info);
                }
            } catch (ForwardRequest fr) {
                // A ForwardRequest ends the loop; the interceptors still left get no send point.
                throw new ForwardRequestWrapper(fr);
            } catch (SystemException e) {
                info.setException(e);
                raised = e;
                status = ServerResponseImpl.SYSTEM_EXCEPTION;
            }
        }
        return raised;
    }

    /**
     * Lets the IOR interceptors add components to the profile of this
     * server's IORs.
     */
    public void establishComponents(Profile profile) {
        for (IORInterceptor ii : iorInterceptors) {
            ii.establish_components(new IORInfoImpl(profile));
        }
    }
}
