package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableInterceptor.Current;

/**
 * The ORB's PICurrent initial reference: the slots of the current thread.
 */
public class CurrentImpl extends LocalObject implements Current {

    protected final ORB orb;

    public CurrentImpl(ORB orb) {
        this.orb = orb;
    }

    // filled by: Portable interceptors: ORBInitializers, request interceptors, PICurrent, CodecFactory
    public Any get_slot(int id) { throw new NO_IMPLEMENT(); }
    public void set_slot(int id, Any data) { throw new NO_IMPLEMENT(); }
    public IOR getIOR(ClientDelegate delegate) { throw new NO_IMPLEMENT(); }
    public void setIOR(ClientDelegate delegate, IOR ior) { throw new NO_IMPLEMENT(); }
}
