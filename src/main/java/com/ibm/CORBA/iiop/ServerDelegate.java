package com.ibm.CORBA.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Server subcontract 0: serves the objects connected to the ORB with
 * ORB.connect().
 */
public class ServerDelegate implements ServerSubcontract {

    protected final ORB orb;

    public ServerDelegate(ORB orb) {
        this.orb = orb;
    }

    // filled by: Object references: IOR, profiles, object keys, corbaloc and corbaname, connect and disconnect
    public Object createObjref(UserKey key, org.omg.CORBA.Object servant, Profile profile) { throw new NO_IMPLEMENT(); }
    public void destroyObjref(org.omg.CORBA.Object servant) { throw new NO_IMPLEMENT(); }
    public Object getServant(ObjectKey key) { throw new NO_IMPLEMENT(); }
    public boolean isServantSupported() { throw new NO_IMPLEMENT(); }
    public IOR locate(ObjectKey key) { throw new NO_IMPLEMENT(); }

    // filled by: Remote invocation over IIOP: GIOP messages, connections, reader threads, dispatch, bootstrap, example
    public ServerResponse dispatch(ServerRequest request) { throw new NO_IMPLEMENT(); }
}
