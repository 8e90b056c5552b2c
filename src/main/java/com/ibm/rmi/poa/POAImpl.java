/*
 * Implements the POA tree: each POAImpl holds its children by name, an active object map keyed by
 * object id and an identity map from servant to id, and builds references whose object key encodes
 * its path, instance and the object id. target decodes such a key back to a POA and id by walking
 * from the root with find_POA. servant(oid, operation, cookie) supplies a servant when the map has
 * none, and postinvoke pairs with it after the request. Policies given to create_POA are reduced
 * at construction to flags and a processing value that never change. The maps and children are
 * changed only under a POA's monitor.
 */
package com.ibm.rmi.poa;

import com.ibm.rmi.IOR;
import com.ibm.rmi.ObjectKey;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.ORB;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantManager;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * A portable object adapter. Its servants are kept in its active object
 * map, or given by its servant manager or default servant as its policies
 * say. Its references are served by server subcontract 2: their user key
 * is the POA's path, its instance for a transient POA, and the object id.
 */
public class POAImpl extends LocalObject implements POA {

    /**
     * Object keys carry this id so target can tell this adapter's references from other
     * subcontracts'.
     */
    static final int SUBCONTRACT_ID = 2;

    /** Starts anywhere, so a transient POA of another run of the server has another instance. */
    private static int lastInstance = new Random().nextInt();

    final ORB orb;

    private final String name;

    /**
     * Null only for the root POA; path and template are derived from it at construction.
     */
    private final POAImpl parent;

    final POAManagerImpl manager;

    /** The path of names from the root. */
    final String path;

    /** Tells a transient POA from one made again under the same name; 0 if persistent. */
    final int instance;

    /**
     * These four flags are true for the USER_ID, MULTIPLE_ID, IMPLICIT_ACTIVATION and RETAIN
     * policy values respectively.
     */
    private final boolean userId;

    private final boolean multipleId;

    private final boolean implicitActivation;

    private final boolean retain;

    /** The value of the request processing policy. */
    private final int processing;

    /** The lock a SINGLE_THREAD_MODEL POA serves its requests under; null for ORB_CTRL_MODEL. */
    final Object singleThread;

    /**
     * Volatile so servant() and etherealize can read the manager without the POA's lock; each
     * reads it once into a local.
     */
    volatile ServantManager servantManager;

    volatile Servant defaultServant;

    private final Map<String, POAImpl> children = new HashMap<String, POAImpl>();

    /**
     * Keyed by the object id as an ISO-8859-1 string (see key), because byte arrays do not compare
     * by content as map keys.
     */
    private final Map<String, Servant> active = new HashMap<String, Servant>();

    /**
     * An identity map, so equal but distinct servants are told apart; it keeps one id per servant,
     * the one it was last activated with.
     */
    private final Map<Servant, byte[]> ids = new IdentityHashMap<Servant, byte[]>();

    /**
     * Counter for system ids; newId is always called under the POA's lock.
     */
    private long lastId = 0;

    /**
     * A profile whose object key is set per reference; while null, create_reference_with_id asks
     * the ORB for its server profile each time.
     */
    private Profile template;

    private AdapterActivator activator;

    private POAImpl(ORB orb, String name, POAImpl parent, POAManagerImpl manager, boolean persistent,
                    boolean userId, boolean multipleId, boolean implicitActivation, boolean retain,
                    int processing, boolean singleThread) {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.manager = manager;
        // e.g. child b of child a of the root gets the path RootPOA/a/b, which target splits on
        // "/" to find it again.
        this.path = parent == null ? name : parent.path + "/" + name;
        // lastInstance is static and shared by every POA, so the increment is guarded by the class
        // lock; a persistent POA uses 0, so its keys match it in any run of the server.
        synchronized (POAImpl.class) {
            instance = persistent ? 0 : ++lastInstance;
        }
        this.userId = userId;
        this.multipleId = multipleId;
        this.implicitActivation = implicitActivation;
        this.retain = retain;
        this.processing = processing;
        // A separate lock object for each single-thread POA.
        this.singleThread = singleThread ? new Object() : null;
        // A child copies the parent's template as it is now; a later initializeTemplateProfile on
        // the parent does not reach children made before it.
        this.template = parent == null ? null : parent.template;
    }

    /**
     * Creates the root POA, with implicit activation, system ids, unique
     * ids and a transient lifespan, and registers the POA's subcontract.
     */
    public static POAImpl createRootPOA(ORB orb) {
        // The subcontract is registered before the root POA is made, so keys with SUBCONTRACT_ID
        // and this server id are handled by POASubcontract.
        orb.getSubcontractRegistry().registerServerSubcontract(POASubcontract.class.getName(),
                                                               SUBCONTRACT_ID, orb.getServerId());
        // Transient, system ids, unique ids, implicit activation, RETAIN, active object map only,
        // ORB-controlled threads.
        return new POAImpl(orb, "RootPOA", null, new POAManagerImpl(orb), false, false, false, true,
                           true, RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY, false);
    }

    /**
     * Takes the profile of the ORB's server, which starts its listener, for
     * the references of the POA and its children.
     */
    public synchronized void initializeTemplateProfile() {
        template = orb.getServerIIOPProfile();
    }

    private static String key(byte[] oid) {
        // ISO-8859-1 maps each byte to one char and back, so the string keeps the id exactly;
        // destroy turns keys back into ids this way.
        return new String(oid, StandardCharsets.ISO_8859_1);
    }

    synchronized POAImpl child(String name) {
        return children.get(name);
    }

    synchronized Servant servant(byte[] oid) {
        return active.get(key(oid));
    }

    public synchronized POA create_POA(String name, POAManager manager, Policy[] policies)
        throws AdapterAlreadyExists, InvalidPolicy {
        // Names are unique among siblings; this check and the put below run under the same lock.
        if (children.containsKey(name)) {
            throw new AdapterAlreadyExists();
        }
        // Indexed by policy type, so every type given must be below 23. An absent policy leaves 0,
        // which in the standard enums is ORB_CTRL_MODEL, TRANSIENT, UNIQUE_ID, RETAIN or
        // USE_ACTIVE_OBJECT_MAP_ONLY.
        int[] values = new int[23];
        for (int i = 0; i < policies.length; i++) {
            // Each policy must be one of this package's Policies; a later policy of a type
            // overwrites an earlier one.
            Policies p = (Policies) policies[i];
            values[p.policy_type()] = p.intValue();
        }
        // For these two types 0 means IMPLICIT_ACTIVATION and USER_ID, so an absent policy is
        // detected with has and set to NO_IMPLICIT_ACTIVATION and SYSTEM_ID.
        values[IMPLICIT_ACTIVATION_POLICY_ID.value] = has(policies, IMPLICIT_ACTIVATION_POLICY_ID.value)
            ? values[IMPLICIT_ACTIVATION_POLICY_ID.value] : ImplicitActivationPolicyValue._NO_IMPLICIT_ACTIVATION;
        values[ID_ASSIGNMENT_POLICY_ID.value] = has(policies, ID_ASSIGNMENT_POLICY_ID.value)
            ? values[ID_ASSIGNMENT_POLICY_ID.value] : IdAssignmentPolicyValue._SYSTEM_ID;
        // A null manager gives the child its own new POAManagerImpl.
        POAImpl child = new POAImpl(orb, name, this,
            manager != null ? (POAManagerImpl) manager : new POAManagerImpl(orb),
            values[LIFESPAN_POLICY_ID.value] == LifespanPolicyValue._PERSISTENT,
            values[ID_ASSIGNMENT_POLICY_ID.value] == IdAssignmentPolicyValue._USER_ID,
            values[ID_UNIQUENESS_POLICY_ID.value] == IdUniquenessPolicyValue._MULTIPLE_ID,
            values[IMPLICIT_ACTIVATION_POLICY_ID.value] == ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION,
            values[SERVANT_RETENTION_POLICY_ID.value] == ServantRetentionPolicyValue._RETAIN,
            values[REQUEST_PROCESSING_POLICY_ID.value],
            values[THREAD_POLICY_ID.value] == ThreadPolicyValue._SINGLE_THREAD_MODEL);
        children.put(name, child);
        return child;
    }

    private static boolean has(Policy[] policies, int type) {
        for (Policy p : policies) {
            if (p.policy_type() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * @throws AdapterNonExistent if there is no such child, nor one the
     *         adapter activator makes when asked to
     */
    public POA find_POA(String name, boolean activateIt) throws AdapterNonExistent {
        AdapterActivator activator = the_activator();
        // The activator is asked only when the child is missing and activateIt is set; its return
        // value is ignored, and the second lookup finds a child it made with create_POA.
        if (activateIt && activator != null && child(name) == null) {
            activator.unknown_adapter(this, name);
        }
        POAImpl child = child(name);
        if (child == null) {
            throw new AdapterNonExistent();
        }
        return child;
    }

    /**
     * Destroys the children, then deactivates the objects, which the
     * servant activator etherealizes if asked to; the POA's references no
     * longer reach them.
     */
    public void destroy(boolean etherealize, boolean waitForCompletion) {
        POAImpl[] kids;
        synchronized (this) {
            // Children are copied under the lock and destroyed outside it, since each removes
            // itself from this map under this POA's lock.
            kids = children.values().toArray(new POAImpl[children.size()]);
        }
        for (POAImpl kid : kids) {
            kid.destroy(etherealize, waitForCompletion);
        }
        Map<String, Servant> left;
        synchronized (this) {
            // The maps are emptied under the lock while etherealization works on the copy outside
            // it, so activator callbacks run without the POA's monitor.
            left = new HashMap<String, Servant>(active);
            active.clear();
            ids.clear();
        }
        while (etherealize && !left.isEmpty()) {
            String id = left.keySet().iterator().next();
            Servant servant = left.remove(id);
            // remaining is true while the copy still maps another id to the same servant: a
            // servant under ids 1 and 2 is etherealized first with true, then with false.
            etherealize(id.getBytes(StandardCharsets.ISO_8859_1), servant, true,
                        left.containsValue(servant));
        }
        if (parent != null) {
            synchronized (parent) {
                // Once removed from its parent, the POA is no longer found by find_POA or target;
                // a transient POA made again under the name gets a new instance.
                parent.children.remove(name);
            }
        }
    }

    public ThreadPolicy create_thread_policy(ThreadPolicyValue value) {
        return new Policies.Thread(value);
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue value) {
        return new Policies.Lifespan(value);
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue value) {
        return new Policies.IdUniqueness(value);
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue value) {
        return new Policies.IdAssignment(value);
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue value) {
        return new Policies.ImplicitActivation(value);
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue value) {
        return new Policies.ServantRetention(value);
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue value) {
        return new Policies.RequestProcessing(value);
    }

    public String the_name() {
        return name;
    }

    public POA the_parent() {
        return parent;
    }

    public synchronized POA[] the_children() {
        return children.values().toArray(new POA[children.size()]);
    }

    public POAManager the_POAManager() {
        return manager;
    }

    /**
     * @return the activator set, which find_POA asks for unknown children
     */
    public synchronized AdapterActivator the_activator() {
        return activator;
    }

    public synchronized void the_activator(AdapterActivator activator) {
        this.activator = activator;
    }

    /**
     * The request processing policy is fixed at creation, so a call made for another policy always
     * raises WrongPolicy.
     */
    private void require(int value) throws WrongPolicy {
        if (processing != value) {
            throw new WrongPolicy();
        }
    }

    public ServantManager get_servant_manager() throws WrongPolicy {
        require(RequestProcessingPolicyValue._USE_SERVANT_MANAGER);
        return servantManager;
    }

    public void set_servant_manager(ServantManager manager) throws WrongPolicy {
        require(RequestProcessingPolicyValue._USE_SERVANT_MANAGER);
        servantManager = manager;
    }

    public Servant get_servant() throws NoServant, WrongPolicy {
        require(RequestProcessingPolicyValue._USE_DEFAULT_SERVANT);
        if (defaultServant == null) {
            throw new NoServant();
        }
        return defaultServant;
    }

    public void set_servant(Servant servant) throws WrongPolicy {
        require(RequestProcessingPolicyValue._USE_DEFAULT_SERVANT);
        // The servant gets this ORB's delegate before it can serve requests.
        orb.set_delegate(servant);
        defaultServant = servant;
    }

    /**
     * @return the servant for a request when the active object map has none
     *         for the object id: the one the servant activator incarnates,
     *         then kept in the map, the one the servant locator gives, or the
     *         default servant; null if the POA uses its map only
     * @throws ForwardRequest if the servant manager forwards the request
     * @throws OBJ_ADAPTER if the servant manager or default servant is not set
     */
    Servant servant(byte[] oid, String operation, CookieHolder cookie) throws ForwardRequest {
        ServantManager manager = servantManager;
        Servant servant = defaultServant;
        // With the map only, null tells the caller there is no servant; the manager and default
        // servant were read once above so each check uses the same value.
        if (processing == RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY) {
            return null;
        }
        if (processing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT) {
            if (servant == null) {
                throw new OBJ_ADAPTER("No default servant is set", 1330446338,
                                      CompletionStatus.COMPLETED_NO);
            }
            return servant;
        }
        if (manager == null) {
            throw new OBJ_ADAPTER("No servant manager is set", 1330446339,
                                  CompletionStatus.COMPLETED_NO);
        }
        // NON_RETAIN with a servant manager means a ServantLocator: its servant is not kept, and
        // postinvoke gets the cookie it filled in.
        if (!retain) {
            servant = ((ServantLocator) manager).preinvoke(oid, this, operation, cookie);
            orb.set_delegate(servant);
            return servant;
        }
        // RETAIN means a ServantActivator. incarnate runs outside the lock, so two threads may
        // incarnate the same id; under the lock only the first servant is activated and both
        // threads return the one in the map.
        servant = ((ServantActivator) manager).incarnate(oid, this);
        synchronized (this) {
            try {
                if (!active.containsKey(key(oid))) {
                    activate_object_with_id(oid, servant);
                }
            } catch (ServantAlreadyActive | ObjectAlreadyActive | WrongPolicy e) {
                // Activation failures, such as the servant being already active under another id
                // in a UNIQUE_ID POA, become OBJ_ADAPTER.
                throw new OBJ_ADAPTER(e.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
            }
            return active.get(key(oid));
        }
    }

    /**
     * Calls the servant locator after a request whose servant it gave.
     */
    void postinvoke(byte[] oid, String operation, CookieHolder cookie, Servant servant) {
        // Only a servant locator gets postinvoke; activator-made and default servants need nothing
        // after the request.
        if (!retain && processing == RequestProcessingPolicyValue._USE_SERVANT_MANAGER) {
            ((ServantLocator) servantManager).postinvoke(oid, this, operation, cookie.value, servant);
        }
    }

    private void etherealize(byte[] oid, Servant servant, boolean cleanup, boolean remaining) {
        ServantManager manager = servantManager;
        // Only a RETAIN POA's manager is a ServantActivator; with NON_RETAIN or no manager nothing
        // is etherealized.
        if (retain && manager != null) {
            ((ServantActivator) manager).etherealize(oid, this, servant, cleanup, remaining);
        }
    }

    private byte[] newId() {
        long n = ++lastId;
        // The counter as 8 big-endian bytes, e.g. the third id is 00 00 00 00 00 00 00 03.
        return new byte[] { (byte) (n >>> 56), (byte) (n >>> 48), (byte) (n >>> 40),
            (byte) (n >>> 32), (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
    }

    public synchronized byte[] activate_object(Servant servant)
        throws ServantAlreadyActive, WrongPolicy {
        // Under USER_ID the caller must choose the id, through activate_object_with_id.
        if (userId) {
            throw new WrongPolicy();
        }
        byte[] oid = newId();
        try {
            activate_object_with_id(oid, servant);
        } catch (ObjectAlreadyActive e) {
            throw new IllegalStateException(e);
        }
        return oid;
    }

    public synchronized void activate_object_with_id(byte[] oid, Servant servant)
        throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy {
        // The id check comes first, so repeating the same id and servant raises
        // ObjectAlreadyActive.
        if (active.containsKey(key(oid))) {
            throw new ObjectAlreadyActive();
        }
        if (!multipleId && ids.containsKey(servant)) {
            throw new ServantAlreadyActive();
        }
        orb.set_delegate(servant);
        active.put(key(oid), servant);
        // A copy is stored so later changes to the caller's array do not alter the recorded id.
        ids.put(servant, oid.clone());
    }

    public synchronized void deactivate_object(byte[] oid) throws ObjectNotActive, WrongPolicy {
        Servant servant = active.remove(key(oid));
        if (servant == null) {
            throw new ObjectNotActive();
        }
        // Under MULTIPLE_ID the servant may still be active under other ids; its ids entry is
        // dropped only when none remain.
        if (!active.containsValue(servant)) {
            ids.remove(servant);
        }
        // remaining tells the activator whether the servant is still active under another id;
        // cleanup is false as the POA is not being destroyed, and the call runs under the POA's
        // lock.
        etherealize(oid, servant, false, ids.containsKey(servant));
    }

    public org.omg.CORBA.Object create_reference(String repositoryId) throws WrongPolicy {
        if (userId) {
            throw new WrongPolicy();
        }
        byte[] oid;
        synchronized (this) {
            // Only the counter needs the lock; the reference itself is built outside it.
            oid = newId();
        }
        return create_reference_with_id(oid, repositoryId);
    }

    /**
     * @return a reference with the object id, whether the object is active
     *         or not
     */
    public org.omg.CORBA.Object create_reference_with_id(byte[] oid, String repositoryId) {
        // The user key is the path string, the instance as a long, then the object id as octets,
        // the order target reads them back in.
        CDROutputStream key = new CDROutputStream(orb);
        key.write_string(path);
        key.write_long(instance);
        Profile.writeOctets(key, oid);
        ObjectKey objectKey = new ObjectKey(SUBCONTRACT_ID, orb.getServerId(),
                                            new UserKeyImpl(key.toByteArray()));
        Profile profile;
        synchronized (this) {
            // The template is read under the lock because initializeTemplateProfile can replace
            // it.
            profile = (template != null ? template : orb.getServerIIOPProfile())
                .setObjectKey(objectKey.getBytes());
        }
        // The repository id becomes the type id of the IOR.
        return orb.IORToObject(new IOR(orb, repositoryId, profile));
    }

    /**
     * @param activate whether the adapter activators make the missing POAs
     *        of the path
     * @return the POA and the object id of one of this ORB's POA references,
     *         or null
     */
    static Object[] target(ORB orb, ObjectKey key, boolean activate) {
        // INS keys and keys of other subcontracts are not POA references, so they give null.
        if (key.isINSKey() || key.getSubcontractId() != SUBCONTRACT_ID) {
            return null;
        }
        byte[] user = key.getUserKey().getBytes();
        CDRInputStream in = new CDRInputStream(orb, user, user.length);
        // The root's name comes first and is skipped by starting at 1, e.g. RootPOA/a/b finds a
        // under the root, then b under a.
        String[] names = in.read_string().split("/");
        int instance = in.read_long();
        byte[] oid = Profile.readOctets(in);
        POAImpl poa;
        try {
            poa = (POAImpl) orb.resolve_initial_references("RootPOA");
            for (int i = 1; i < names.length; i++) {
                // reference_to_id passes false, so adapter activators run only when the caller
                // asks.
                poa = (POAImpl) poa.find_POA(names[i], activate);
            }
        } catch (org.omg.CORBA.ORBPackage.InvalidName | AdapterNonExistent e) {
            // A missing RootPOA and a missing POA along the path both give null.
            return null;
        }
        // A transient POA made again under the same path has a new instance, so references of the
        // earlier one give null.
        return poa.instance != instance ? null : new Object[] { poa, oid };
    }

    /**
     * @return the object id of the servant: that of the request dispatched
     *         to it, the one it is active with, or a new one if the POA
     *         activates implicitly
     */
    public byte[] servant_to_id(Servant servant) throws ServantNotActive, WrongPolicy {
        Object[] current = POACurrent.current();
        // While a request for this servant is dispatched on this POA, that request's id is
        // returned, even under MULTIPLE_ID.
        if (current != null && current[0] == this && current[2] == servant) {
            return ((byte[]) current[1]).clone();
        }
        synchronized (this) {
            byte[] oid = ids.get(servant);
            // Under MULTIPLE_ID an existing id is not reused: each call activates the servant
            // again under a new id, if implicit activation is on.
            if (oid != null && !multipleId) {
                return oid.clone();
            }
            if (!implicitActivation) {
                throw new ServantNotActive();
            }
            try {
                // activate_object raises WrongPolicy under USER_ID, so implicit activation with
                // user ids fails that way.
                return activate_object(servant);
            } catch (ServantAlreadyActive e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public org.omg.CORBA.Object servant_to_reference(Servant servant)
        throws ServantNotActive, WrongPolicy {
        byte[] oid = servant_to_id(servant);
        // The servant's first interface is used as the reference's type id.
        return create_reference_with_id(oid, servant._all_interfaces(this, oid)[0]);
    }

    public Servant reference_to_servant(org.omg.CORBA.Object reference)
        throws ObjectNotActive, WrongPolicy, WrongAdapter {
        return id_to_servant(reference_to_id(reference));
    }

    /**
     * @throws WrongAdapter if the reference is not one of this POA's
     */
    public byte[] reference_to_id(org.omg.CORBA.Object reference) throws WrongAdapter, WrongPolicy {
        // The reference's object key is decoded; one of another POA, a non-POA object or an
        // earlier instance gives WrongAdapter.
        Object[] t = target(orb, (ObjectKey) orb.objectToIOR(reference).getProfile().getObjectKeyObject(), false);
        if (t == null || t[0] != this) {
            throw new WrongAdapter();
        }
        return (byte[]) t[1];
    }

    public synchronized Servant id_to_servant(byte[] oid) throws ObjectNotActive, WrongPolicy {
        Servant servant = active.get(key(oid));
        if (servant == null) {
            throw new ObjectNotActive();
        }
        return servant;
    }

    public org.omg.CORBA.Object id_to_reference(byte[] oid) throws ObjectNotActive, WrongPolicy {
        // Unlike create_reference_with_id, this needs the object to be active, and raises
        // ObjectNotActive otherwise.
        return create_reference_with_id(oid, id_to_servant(oid)._all_interfaces(this, oid)[0]);
    }

    /**
     * @return the POA's path and instance
     */
    public byte[] id() {
        // e.g. a transient POA at RootPOA/a with instance 42 gives the UTF-8 bytes of
        // RootPOA/a#42; a persistent one ends in #0.
        return (path + "#" + instance).getBytes(StandardCharsets.UTF_8);
    }
}
