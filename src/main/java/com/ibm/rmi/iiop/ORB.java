package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.ras.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.PortableServer.Servant;

/**
 * RMI-IIOP ORB private Implementation. Extends the ORB
 * implementation.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
                          implements RequestHandler
{
    private static final String CLASS = ORB.class.getName();

    /**
     * The GIOP implementation for this ORB
     */
    protected GIOPImpl giopTransport;

    /**
     * The time this class was loaded, in milliseconds modulo 1000000.
     */
    public static long orbLoadTime = System.currentTimeMillis() % 1000000L;

    /**
     * The transient serverId; never -1.
     */
    private int transientServerId = 0;

    /**
     * The ThreadGroup of the thread that created the ORB.
     */
    protected ThreadGroup threadGroup;

    /**
     * The last generated transient serverId. We want to make sure
     * we generate a NEW one each time an ORB is created within the
     * same VM.
     */
    protected static int lastTransientServerId = -1;
    /**
     * Guards lastTransientServerId so concurrent constructors cannot both read the same previous
     * id and pick identical transient ids.
     */
    private static final Object lock_obj = new Object();

    public static int instanceCounter = 0;
    public int thisInstanceNumber;

    /**
     * True if the runtime class declares the non-standard method
     * connectRemote(Remote, boolean).
     */
    protected boolean hasOldConnectRemote = false;
    private final static Class [] oldConnectRemoteArgs =
        { java.rmi.Remote.class, Boolean.TYPE };

    protected ORB()
    {
        super();
        threadGroup = Thread.currentThread().getThreadGroup();

        // assign the transientId here
        synchronized( lock_obj )
        {
            // Loop until the millisecond value differs from both -1 and the id handed to the
            // previous ORB in this VM; two ORBs built in the same millisecond therefore get
            // different ids, the second one spinning until the clock moves on.
            do
            {
                // The mask keeps the low 32 bits of the clock and the cast reinterprets them as a
                // signed int, so large values come out negative; -1 is the only value the loop
                // rejects outright.
                transientServerId =
                    (int)( System.currentTimeMillis() & 0x00000000FFFFFFFFL );

                // Note: it is illegal for an unsigned 32 bit number to have
                // the value 0xFFFFFFFF
            } while(transientServerId == -1 ||
                    transientServerId == lastTransientServerId);

            // save the new transientServerId
            lastTransientServerId = transientServerId;
        }
        giopTransport = new GIOPImpl( this, this );

        // The counter is incremented under the lock, so each ORB receives its own instance number.
        synchronized( lock_obj )
        {
            thisInstanceNumber = instanceCounter++;
        }
	String threadname = Thread.currentThread().getName();
        // Only unnamed or "main" threads are renamed, so thread names chosen by the application
        // are kept; the new name joins the load time and the instance number, for example
        // "P=123456:O=0:CT".
        if (threadname == null ||
	    threadname.length() == 0 ||
	    threadname.equals("main"))
        {
	    final String this_name = "P=" + orbLoadTime +":" +
				"O=" + thisInstanceNumber  +":" + "CT";
  	    // Renaming the thread is a privileged operation, so it runs inside doPrivileged and is
  	    // checked against this code's permissions rather than the caller's.
  	    java.security.AccessController.doPrivileged(
      	    new java.security.PrivilegedAction() {
      	        public Object run() {
      	            Thread.currentThread().setName(this_name);
      	            return null;
      	        }
      	    }
            );
        }

        try {
            // The hook shuts the transport down if the VM exits without shutdown() being called;
            // shutdown() removes it again so the transport is not closed twice.
            exitHook = (Thread)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Thread hook = new Thread() {
                        public void run() {
                            try {
                                getTransport().shutdown();
                            } catch (Exception se) {}
                        }
                    };
                    Runtime.getRuntime().addShutdownHook(hook);
                    return hook;
                }
            });
        } catch (Exception e) {
            // Failures, including a security refusal, are traced and swallowed; exitHook then
            // stays null and shutdown() skips the removal.
            Exception exc = e;
            if (exc instanceof PrivilegedActionException)
            	exc = ((PrivilegedActionException)exc).getException();
            Trc.info(exc, CLASS, "<init>:304");
        }

        /**
         * check if we've got an non-standard connectRemote method
         */
        try {
            // getDeclaredMethod inspects only the runtime class itself, not its superclasses, so
            // the flag is set only when that subclass declares connectRemote(Remote, boolean).
            hasOldConnectRemote = null != getClass().getDeclaredMethod(
                "connectRemote", oldConnectRemoteArgs);
        } catch (Exception e) {
            // Oh, well.  Assume no old connectRemote
        }
    }

    /**
     * IBM extension for servants only.
     * If obj is a Servant, gives it a new DelegateImpl for this ORB.
     * Otherwise, calls the normal ORB.set_delegate method.
     */
    public void set_delegate(Object wrapper) {
        // A Servant gets a fresh DelegateImpl bound to this ORB on every call, replacing any
        // delegate it already had.
        if (wrapper instanceof Servant) {
            DelegateImpl del = new DelegateImpl(this);
            ((Servant)wrapper)._set_delegate(del);
        } else {
            super.set_delegate(wrapper);
        }
    }

    /**
     * Called on client.  Get GIOP protocol interface.
     */
    public ClientGIOP getClientGIOP()
    {
        // Each accessor calls checkState() first, so the GIOP objects are never handed out while
        // the ORB is in a state that check rejects.
        checkState();
        return giopTransport;
    }

    /**
     * Called on server.  Get GIOP protocol interface.
     */
    public ServerGIOP getServerGIOP()
    {
        checkState();
        return giopTransport;
    }

    /**
     * Called on server.  Get Transport Interface.
     */
    public TransportInterface getTransport()
    {
        checkState();
        return giopTransport.getTransportInterface();
    }

    public boolean useChannelFramework() {
        return this.useCFW();
    }

    public void setTransportMode() {
        // The choice follows useCFW() at the moment of the call, so the switch only takes effect
        // if it runs before any transport is used.
        if (this.useCFW()) {
            Trc.info("ChannelFramework", CLASS, "setTransportMode:367" );
            giopTransport.useChannelFrameworkTransport();
        } else {
            Trc.info("Pluggable", CLASS, "setTransportMode:370");
            giopTransport.usePluggableTransport() ;
        }
    }

    public Profile getServerIIOPProfile()
    {
        return getTransport().getServerIIOPProfile();
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream()
    {
        // A 1024-byte scratch buffer with the count set to its full length.
        return new CDRInputStream( this, new byte[1024], 1024 );
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream( byte[] buf, int count )
    {
        return new CDRInputStream( this, buf, count );
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream( byte[] buf, int count, int major,
                                             int minor )
    {
        return new CDRInputStream( this, buf, count, major, minor );
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream( byte[] buf, int count,
                                             boolean littleEndian )
    {
        return new CDRInputStream( this, buf, count, littleEndian );
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream( byte[] buf, int count,
                                             boolean littleEndian, int major,
                                             int minor )
    {
        return new CDRInputStream( this, buf, count, littleEndian, major, minor );
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream()
    {
        return new CDROutputStream( this );
    }

    /**
     * Creates an IIOP Outputstream of the given GIOP version.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream( byte major, byte minor )
    {
        return new CDROutputStream( this, major, minor );
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream( int major, int minor )
    {
        return new CDROutputStream( this, major, minor );
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream( Connection connection )
    {
        return new IIOPOutputStream( this, connection );
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream( Connection connection,
                                                byte major, byte minor )
    {
        return new IIOPOutputStream( this, connection, major, minor );
    }

    protected ColocatedOutputStream newOutputStream(
        FragmentObserver fragmentObserver,
	java.lang.ClassLoader classLoader )
    {
        return new ColocatedOutputStream( this, fragmentObserver, classLoader );
    }

    /**
     * Get transient Id.  This serverId is created by the runtime.
     *
     * @return the transient serverId.
     */
    public int getTransientServerId()
    {
        // Not always the transient id: when a server id of 0 or more is configured, that id is
        // returned instead.
        return getServerId();
    }

    /**
     * Get string representation of the orbId.  If none has been
     * specified, the transient serverId in hex is returned.
     *
     * @return orbId.
     */
    public String getORBId()
    {
        String orbId = super.getORBId();

        // With no configured orbId the transient id is shown as unsigned hex, so a negative id
        // still prints as eight digits.
        if( orbId == null ) return Integer.toHexString( transientServerId );

        return orbId;
    }

    /**
     * Get the one and only serverId.  This serverId is either non-negative
     * (server), or negative (client).  If a server, this is always the
     * serverId for the ORB, otherwise this is the transient transientId.
     *
     * @return the serverId.
     */
    public int getServerId()
    {
        int serverId = super.getServerId();

        // client: use the transient id.
        if( serverId < 0 ) return transientServerId;

        // server.  return serverId.
        return serverId;
    }

    /**
     * Return array of Interceptor instances.
     *
     * @return interceptors.
     */
    public org.omg.PortableInterceptor.Interceptor[] getInterceptors()
    {
        return (( com.ibm.rmi.pi.InterceptorManager )
            getInterceptorManager()).getInterceptors();
    }

    public boolean registerServerSubcontract
    (
        String id,
        int serverScId,
        int serverId
    )
    {
        return getSubcontractRegistry().registerServerSubcontract(
            id, serverScId, serverId );
    }

    public ServerResponse process( ServerRequest serverRequest )
    {
        Trc.begin1("serverRequest=", serverRequest, CLASS, "process:504");
        ServerRequestReader srr = ( ServerRequestReader )serverRequest;
        ObjectKey objKey = srr.getObjectKeyObject();
        Trc.info("got object key: ", objKey, CLASS, "process:507");
        // It is OK for ServerSubcontract to be null.
        ServerSubcontract serverSubcontract =
            subcontractRegistry.getServerSubcontract( objKey );
        Trc.info("got server subcontract: ", serverSubcontract, CLASS, "process:509");
        // A null subcontract is not an error here: the client gets OBJ_ADAPTER in the reply with
        // COMPLETED_NO, and nothing is thrown to the caller.
        if( serverSubcontract == null )
        {
            // create a system exception and return.
            SystemException se = new OBJ_ADAPTER(
                1229126529,
                CompletionStatus.COMPLETED_NO );

            // this will marshal the system exception out and flush.
            return srr.createSystemExceptionResponse( se );
        }

        try
        {
            // return server response
            return serverSubcontract.dispatch( srr );
        }
        catch( ForwardRequestWrapper forward )
        {
            // if so, then create LOCATION_FORWARD message

            // but first, we need to convert the forward object
            // to an IOR.
            IOR ior
                = objectToIOR( forward.forward.forward );

            // have the ServerRequestReader marshal the IOR
            // and flush it out as a LOCATION_FORWARD.
            return srr.createLocationForward( ior );
        }
    } //process

    public IOR locate( ObjectKey objKey )
    {
        ServerSubcontract serverSubcontract =
            subcontractRegistry.getServerSubcontract( objKey );

        // Unlike process(), a missing subcontract here is thrown to the caller as
        // OBJECT_NOT_EXIST.
        if( serverSubcontract == null )
        {
            SystemException se = new OBJECT_NOT_EXIST(
                "Couldn't find subcontract for key " + objKey,
                1229126533,
                CompletionStatus.COMPLETED_NO );

            throw se;
        }

        return serverSubcontract.locate( objKey );
    }

    public ThreadGroup threadGroup() {
        return threadGroup;
    }

    /**
     * Given a class and an IOR, return a local object.
     * But only if it is local.
     * For IIOP, we use the Profile/Key if this is our ORB.
     */
    protected org.omg.CORBA.Object lookupLocalObject(Class expectedType,
                                                     Class stubType,
						     IOR ior,
                                                     ObjectKey key) {
	Trc.begin1(expectedType, CLASS, "lookupLocalObject:554");

        // Check the host, and serverID in the IOR and make sure we
        //  are local.
        String hostFromIOR = ((Profile) ior.getProfile()).getHost();
        // A quick case-insensitive name match skips DNS; only when the names differ are both
        // resolved and compared by address, so an alias of this host still counts as local.
        if (!hostFromIOR.equalsIgnoreCase( getORBServerHost() )) {
            try {
                // now translate the host names to hopefully IPs
                // and check them against each other
                if (!InetAddress.getByName(hostFromIOR).getHostAddress().
                        equals(InetAddress.getByName(getORBServerHost()).getHostAddress())
                    )
                {
                    Trc.complete("host = ", hostFromIOR, " - returning null.", CLASS, "lookupLocalObject:572");
                    return null;
                }
            }
            catch (UnknownHostException e) {
                // If either host name cannot be resolved, the object is treated as remote.
                Trc.fail("host = ", hostFromIOR, " - returning null.", CLASS, "lookupLocalObject:576");
                return null;
            }
        }

        int idFromIOR = key.getServerId();

	// Same host but a different server id means another ORB on this machine, so no local shortcut
	// is taken.
	if( idFromIOR != getServerId())
        {
            Trc.complete("serverId=0x", Trc.hex(idFromIOR),
                         " - returning null", CLASS, "lookupLocalObject:587");
	    return null;

	}

        // Get servant and return it

        ServerSubcontract subcontract;
        subcontract = subcontractRegistry.getServerSubcontract(key);
        if (subcontract == null )
        {
            Trc.complete("no subcontract for ObjectKey=", key,
                         " - returning null", CLASS, "lookupLocalObject:596");
            return null;
	}

        if (!subcontract.isServantSupported())
        {
            Trc.complete("servant not supported - returning null", CLASS, "lookupLocalObject:602");
            return null;
        }

        // The servant is cast to CORBA Object without checking expectedType or stubType; a servant
        // that is not a CORBA Object throws ClassCastException.
        Object servant = subcontract.getServant(key);
        if (servant == null ) {
            Trc.complete("no servant for ObjectKey=", key,
                         ":returning null", CLASS, "lookupLocalObject:608");
            return null;
        }

        // The servant does not need to be the class we would have
        //   expected to see there.

        Trc.complete(servant.getClass().getName(), ", CL:",
                     servant.getClass().getClassLoader(), CLASS, "lookupLocalObject:612");
	return (org.omg.CORBA.Object) servant;
    }

    /**
     * Connect a Remote Stub to this ORB. No longer supported.
     *
     * @param stub the stub to connect to this ORB
     * @param local whether to attempt looking up a local object
     * @return always null
     */
    public Object connectRemote( java.rmi.Remote stub, boolean local )
    {
        return null;
    }

    /**
     * PI support.
     */
    private Hashtable currentCreators = new Hashtable();

    protected Current get_current(String identifier) {
        // Look up a registered CurrentCreator for the identifier.
        Current current = null;
        // Names registered through registerCurrentCreator take priority over the inherited initial
        // references; each lookup builds a new Current.
        CurrentCreator cc = (CurrentCreator) (currentCreators.get(identifier));
        if (cc != null) {
            current = cc.create_current();
        }
        return current;
    }

    public org.omg.CORBA.Object resolve_initial_references( String identifier )
        throws org.omg.CORBA.ORBPackage.InvalidName
    {
        Trc.begin1(identifier, CLASS, "resolve_initial_references:679");
        // Check for Current Requests
        org.omg.CORBA.Object object = get_current( identifier );
        if( object == null ) {
            object = super.resolve_initial_references( identifier );
        }
        Trc.complete(object, CLASS, "resolve_initial_references:687");
        return object;
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote
        ( String identifier, String[] serviceList )
        throws org.omg.CORBA.ORBPackage.InvalidName
    {
        Trc.beginN(identifier, "modifierList=", serviceList,
                   CLASS, "resolve_initial_references_remote:696");
        org.omg.CORBA.Object orig = null;
        orig = super.resolve_initial_references_remote( identifier, serviceList );
        Trc.complete(orig, CLASS, "resolve_initial_references_remote:701");
        return orig;
    }

    public String[] list_initial_services() {
        String[] services = super.list_initial_services();

        // Add these to the list, too.

        int newActionCnt = currentCreators.size();
        // If a name appears both as a Current creator and as a base service, it is listed twice.
        String[] newServices = new String[services.length + newActionCnt];

        // Load the actions first, then the services.

        int i = -1;
        // Hashtable key order is unspecified, so the creator names come first but in no fixed
        // order.
        for (Enumeration keys = currentCreators.keys(); keys.hasMoreElements();) {
            newServices[++i] = (String) keys.nextElement();
        }

        for (int j = 0; j < services.length; j++) {
             newServices[++i] = services[j];
        }

        return newServices;
    }

    protected void registerCurrentCreator(String identifier, CurrentCreator cc) {
        currentCreators.put(identifier, cc);
    }

    private boolean commTraceEnabled = false;
    private boolean commTraceVarSet = false;
    protected boolean CommTraceIsEnabled() {
	// The property is read only once; after that the cached flag is used, unless enableCommTrace
	// or disableCommTrace has overridden it.
	if (commTraceVarSet) return commTraceEnabled;
	// If not yet set, check it
	commTraceVarSet = true;
	String value =
	    propList.getProperty("com.ibm.CORBA.CommTrace");
	// Only the value "true", in any case, turns tracing on; a missing property or any other value
	// turns it off.
	commTraceEnabled = (value == null)?(false):(value.equalsIgnoreCase("true"));
	// Separate flag for split IIOP messages.
	if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") !=
	    null) Trace.split = true;
	return commTraceEnabled;
    }

    protected void enableCommTrace() {
	commTraceVarSet = true;
	commTraceEnabled = true;
	if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") !=
	    null) Trace.split = true;
    }

    protected void disableCommTrace() {
	commTraceVarSet = true;
	commTraceEnabled = false;
    }

    protected String getProperty(String basicPropertyName)
    {
        return super.getProperty(basicPropertyName);
    }

    protected int getFragmentSize() {
        return super.getFragmentSize();
    }

    protected int getBufferSize() {
        return super.getBufferSize();
    }

    public int getReceiveBufferSize() {
        return super.getBufferSize();
    }

    public ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    protected ObjectImpl getCodeBaseServant(PartnerVersion partnerVersion) {
        return super.getCodeBaseServant(partnerVersion);
    }

    protected ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }

    private ServiceContext streamFormatCtx = null;

    protected ServiceContext getStreamFormatVersionCtx() {
        // Built lazily and then cached, so every request shares one context object; the data is an
        // endian marker followed by format version octet 2, under context id 17.
        if (streamFormatCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream out = newOutputStream();
            out.putEndian();
            // stream format version
            out.write_octet( (byte) 2 );

            streamFormatCtx =
                new com.ibm.rmi.ServiceContext( RMICustomMaxStreamFormat.value,
                                                out.toByteArray() );
            // toByteArray is taken before releaseBuffer, so the context holds its bytes after the
            // stream's buffer is given back.
            out.releaseBuffer();
        }

        return streamFormatCtx;
    }

    protected boolean getAlwaysUseOMG4796() {
        return super.getAlwaysUseOMG4796();
    }

    protected boolean getAllowUserInterrupt() {
        return super.getAllowUserInterrupt();
    }

    public void createListener(int port) {
        getTransport().createListener( port );
    }

    public void destroyListener(int port) {
        getTransport().destroyListener( port );
    }

    /**
     * Creates the bootstrap server.
     */
    protected void createBootstrapServer( java.util.Properties properties )
    {
        // create bootstrap server now.
        BootstrapServer bootstrapServer =
            new BootstrapServer( this, properties );
    }

    /**
     * Create the bootstrap server with sticky and port properties.
     */
    protected void createBootstrapServer( int port,
                                          java.util.Properties properties )
    {
        // create bootstrap server now.
        BootstrapServer bootstrapServer =
            new BootstrapServer( this, port, properties );
    }

    public boolean isShortExceptionDetails() {
        return (propList.getProperty( "com.ibm.CORBA.ShortExceptionDetails" ) != null);
    }

    private Thread exitHook = null;

    public synchronized void shutdown( boolean wait_for_completion ) {

	Trc.begin(CLASS, "shutdown");

        J2EEContainerPlugin plugin = getJ2EEContainerPlugin();
        // The container may veto shutdown; its NO_PERMISSION is traced and rethrown before any
        // state changes.
        if (plugin != null)
            try {
                plugin.checkShutdown();
            } catch (NO_PERMISSION e) {
                Trc.ffdc(e, CLASS, "shutdown:942");
                throw e;
            }

        checkState();
        int state = getState();

        if( state == ACTIVE ||
            state == INITIALIZED )
        {
            // closing
            setState( SHUTDOWN );

	    try {
	        // Perform shutdown of all POAManagers here.
		com.ibm.rmi.poa.POAManagerImpl.shutdown(this,
			wait_for_completion);
	    } catch (BAD_INV_ORDER exc) {
	        // This one POA minor code is turned into a BAD_INV_ORDER with a different minor code;
	        // the state has already been set to SHUTDOWN and is left there.
	        if (exc.minor == 1330446342) {
		    throw new BAD_INV_ORDER("SERVANT_MANAGER_EXISTS",
			1330446339,
			org.omg.CORBA.CompletionStatus.COMPLETED_NO);
		} else {
		    throw exc;
		}
	    }
            // Wakes every thread waiting on shutdownObj once the POA managers have been shut down.
            synchronized (shutdownObj) {
                shutdownObj.notifyAll();
            }

            try {
              if (exitHook != null) Runtime.getRuntime().removeShutdownHook(exitHook);
            } catch (Exception e) {
                Trc.info(e, CLASS, "shutdown:973");
            }

            // Transport and thread pool are torn down before INACTIVE is set, so INACTIVE means all
            // of them are closed.
            getTransport().shutdown();

            if (useWorkQueue()) {
                getThreadPool().cleanup();
            }

            // closed
            setState( INACTIVE );

            Trc.complete(CLASS, "shutdown");
        }
    }

    public synchronized void destroy() {
	Trc.begin(CLASS, "destroy");

        J2EEContainerPlugin plugin = getJ2EEContainerPlugin();
        if (plugin != null)
            try {
                plugin.checkDestroy();
            } catch (NO_PERMISSION e) {
                Trc.ffdc(e, CLASS, "destroy:1013");
                throw e;
            }

        int state = getState();

	// If the orb is initialized or starting, then
	//   do the shutdown first!
	// But, am I servicing any request.  If so, then an exception
	//    needs to be thrown.

	if (state == ACTIVE ||
	    state == INITIALIZED) {
            shutdown(true);
	}

        // servicing_an_invocation() always returns false, so this branch never throws and the
        // state always becomes DESTROYED.
        if (servicing_an_invocation()) {
            throw new BAD_INV_ORDER("ORB destroying while servicing a request",
                                     1330446339,
                                     CompletionStatus.COMPLETED_NO);
        }

        // destroyed
        setState( DESTROYED );

	Trc.complete(CLASS, "destroy");
    }

    private boolean servicing_an_invocation() {
        // Active invocations are not tracked here.
        return false;
    }

}
