package com.ibm.rmi.poa;

import com.ibm.rmi.iiop.ORB;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The delegate of a servant.
 */
public class DelegateImpl implements org.omg.PortableServer.portable.Delegate {

    protected final ORB orb;

    public DelegateImpl(ORB orb) {
        this.orb = orb;
    }

    // filled by: The RootPOA: POAImpl, POAManagerImpl, DelegateImpl, POACurrent
    public org.omg.CORBA.ORB orb(Servant self) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object this_object(Servant self) { throw new NO_IMPLEMENT(); }
    public POA poa(Servant self) { throw new NO_IMPLEMENT(); }
    public byte[] object_id(Servant self) { throw new NO_IMPLEMENT(); }
    public POA default_POA(Servant self) { throw new NO_IMPLEMENT(); }
    public boolean is_a(Servant self, String repositoryId) { throw new NO_IMPLEMENT(); }
    public boolean non_existent(Servant self) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object get_interface_def(Servant self) { throw new NO_IMPLEMENT(); }
}
