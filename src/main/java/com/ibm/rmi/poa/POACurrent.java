package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.POA;

/**
 * The ORB's POACurrent initial reference: the POA and object id of the
 * request being dispatched on the current thread.
 */
public class POACurrent extends LocalObject implements Current {

    // filled by: The RootPOA: POAImpl, POAManagerImpl, DelegateImpl, POACurrent
    public POA get_POA() { throw new NO_IMPLEMENT(); }
    public byte[] get_object_id() { throw new NO_IMPLEMENT(); }
}
