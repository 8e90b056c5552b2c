package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Server subcontract 0: serves the objects connected with ORB.connect().
 * As subcontract 1 it serves the objects registered with ORB.register().
 */
public class ServerDelegate implements ServerSubcontract {

    protected final ORB orb;

    private final int subcontractId;

    /**
     * Servants by object key; each key carries this subcontract's id and the ORB's server id.
     */
    private final Map<ObjectKey, ObjectImpl> servants = new HashMap<ObjectKey, ObjectImpl>();

    /**
     * An identity map: a servant's IOR is found by the object itself, never by equals, so servants
     * that compare equal keep separate references.
     */
    private final Map<ObjectImpl, com.ibm.rmi.IOR> iors = new IdentityHashMap<ObjectImpl, com.ibm.rmi.IOR>();

    /**
     * Counter for generated keys; it starts at 0, so the first key is 1. It is only changed under
     * the createObjref lock.
     */
    private long lastKey = 0;

    public ServerDelegate(ORB orb) {
        this(orb, 0);
    }

    /**
     * subcontractId goes into every object key that this instance makes.
     */
    public ServerDelegate(ORB orb, int subcontractId) {
        this.orb = orb;
        this.subcontractId = subcontractId;
    }

    /**
     * A dynamic proxy stub is replaced by the ObjectImpl it wraps, so both maps see one object per
     * servant.
     */
    private static ObjectImpl impl(org.omg.CORBA.Object obj) {
        return (ObjectImpl) (obj instanceof DynamicStub ? ((DynamicStub) obj).getStub() : obj);
    }

    /**
     * Makes the servant's IOR, with its user key, or a new one, under the
     * template profile or this ORB's own, and gives the servant a
     * ClientDelegate for it. A servant connected before keeps its IOR.
     */
    public synchronized Object createObjref(UserKey key, org.omg.CORBA.Object servant,
                                            Profile profile) {
        ObjectImpl obj = impl(servant);
        // A servant that is already connected gets its IOR back, and key and profile are ignored.
        com.ibm.rmi.IOR ior = iors.get(obj);
        if (ior != null) {
            return ior;
        }
        if (key == null) {
            // A generated key is the counter as 8 big-endian bytes; for example, 258 becomes 00 00
            // 00 00 00 00 01 02.
            long n = ++lastKey;
            key = new UserKeyImpl(new byte[] { (byte) (n >>> 56), (byte) (n >>> 48),
                (byte) (n >>> 40), (byte) (n >>> 32), (byte) (n >>> 24), (byte) (n >>> 16),
                (byte) (n >>> 8), (byte) n });
        }
        com.ibm.rmi.ObjectKey objectKey = new com.ibm.rmi.ObjectKey(subcontractId, orb.getServerId(), key);
        // A key that already names another servant is refused, and both maps are left unchanged.
        if (servants.containsKey(objectKey)) {
            throw new OBJ_ADAPTER("Key in use: " + objectKey, 1229126550,
                                  CompletionStatus.COMPLETED_NO);
        }
        com.ibm.rmi.Profile template = profile != null ? (com.ibm.rmi.Profile) profile
                                       : orb.getServerIIOPProfile();
        String[] ids = obj._ids();
        // The type id is the first repository id the servant reports, or the empty string if it
        // reports none.
        ior = new com.ibm.rmi.IOR(orb, ids.length > 0 ? ids[0] : "",
                                  template.setObjectKey(objectKey.getBytes()));
        // Both maps are filled under the same lock before the delegate is set, so they always stay
        // in step.
        servants.put(objectKey, obj);
        iors.put(obj, ior);
        ClientDelegate delegate = new ClientDelegate();
        // The servant gets a client delegate built over its own IOR, so calls made through it go
        // by that reference.
        delegate.unmarshal(ior);
        delegate.setOrb(orb);
        obj._set_delegate(delegate);
        return ior;
    }

    /**
     * Takes the servant out; it is left with the ORB's disconnected
     * delegate.
     *
     * @throws OBJ_ADAPTER if the servant is not connected here
     */
    public synchronized void destroyObjref(org.omg.CORBA.Object servant) {
        ObjectImpl obj = impl(servant);
        com.ibm.rmi.IOR ior = iors.remove(obj);
        if (ior == null) {
            throw new OBJ_ADAPTER("Not connected to subcontract " + subcontractId, 1229126551,
                                  CompletionStatus.COMPLETED_NO);
        }
        // The servant's entry is found again by the object key held in its IOR's profile.
        servants.remove(ior.getProfile().getObjectKeyObject());
        // The servant keeps a delegate, but it is the ORB's disconnected one.
        obj._set_delegate(orb.getDisconnectedDelegate());
    }

    public synchronized Object getServant(ObjectKey key) {
        return servants.get(key);
    }

    /**
     * Always true, because getServant hands back the servant object itself.
     */
    public boolean isServantSupported() {
        return true;
    }

    /**
     * @return the IOR of the servant the key names
     * @throws OBJECT_NOT_EXIST if there is none
     */
    public synchronized IOR locate(ObjectKey key) {
        ObjectImpl obj = servants.get(key);
        if (obj == null) {
            throw new OBJECT_NOT_EXIST("No object for key " + key, 1229126533,
                                       CompletionStatus.COMPLETED_NO);
        }
        // Under the lock both maps agree, so a servant that was found also has an IOR.
        return iors.get(obj);
    }

    /**
     * Invokes the request on the servant its key names; without one the
     * reply is OBJECT_NOT_EXIST.
     */
    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestReader reader = (ServerRequestReader) request;
        // getServant takes the lock, but the invocation runs outside it, so calls on different
        // servants are not serialized here.
        Object servant = getServant(reader.getObjectKeyObject());
        if (servant == null) {
            return reader.createSystemExceptionResponse(new OBJECT_NOT_EXIST(
                "No object for key " + reader.getObjectKeyObject(), 1229126533,
                CompletionStatus.COMPLETED_NO));
        }
        return reader.invoke(servant);
    }
}
