package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.ColocatedOutputStream;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.FragmentObserver;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * Base class for the pure Java ORB.
 * <p>
 * Subclasses implement the abstract stream factory methods and
 * getClientGIOP.
 */

public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory, GIOPVersionProvider {

   private static final String CLASS = ORB.class.getName();

   //spi
   public static final String LSD_PLUGIN =
      LSDPlugin.class.getName();
   public static final String PMI_PLUGIN =
      PMIPlugin.class.getName();
   public static final String WLM_PLUGIN =
      WLMPlugin.class.getName();
   public static final String J2EE_CONTAINER_PLUGIN =
      J2EEContainerPlugin.class.getName();

   private static final String THREADPOOL_PLUGIN =
      com.ibm.CORBA.iiop.ThreadPool.class.getName();
   private static final String TRANSPORT_PLUGIN =
      com.ibm.CORBA.transport.Transport.class.getName();
   private static final String READERPOOL_PLUGIN =
      com.ibm.CORBA.transport.ReaderPool.class.getName();
   private static final String IIOPCHANNEL_PLUGIN =
      com.ibm.CORBA.channel.IIOPChannelPlugin.class.getName();
   private static final String GIOPCHANNEL_PLUGIN =
      com.ibm.CORBA.channel.giop.GIOPChannelPlugin.class.getName();

   // Lists of plugins that must be initialized in special order
   private static final String[] FIRST_PREREQ_PLUGINS = {
      PMIPlugin.class.getName(),
      com.ibm.CORBA.iiop.PropertyManager.class.getName()
   };

   private static final String[] SECOND_PREREQ_PLUGINS = {
      com.ibm.CORBA.iiop.SubcontractInit.class.getName()
   };


   // Outstanding deferred dynamic requests
   private Vector _dynamicRequests = new Vector();

   // Sync variable for notification on response events
   SynchVariable _svResponseReceived = new SynchVariable();

   /********************* ORB Data Fields *****************************/

   // ORB initialization properties

   protected String ORBInitialHost = null;
   protected int ORBInitialPort;

   protected String ORBServerHost = null;
   protected int ORBServerPort = 0;
   protected String appletHost = null;
   protected java.net.URL appletCodeBase = null;;

   // default native code sets: ISO 8859-1 for char, UCS-2 for wchar
   protected int charEncoding = 65537;
   protected int wcharEncoding = 65792;
   protected int wcharDefault = 0;
   private int serverId = -1;  //Valid values are values >= 0.
   private String orbId = null;
   private boolean noProprietaryActivation = false; // never used

   protected String[] arguments   = null;
   protected Properties initProps = null;
   protected Applet initApplet    = null;

   protected int bufferSize = 2048;
   protected int fragmentSize = CDRWriter.getDefaultBufferSize();
   protected int largeDataBufferSize = fragmentSize;
   protected int outputBufferListSize = 100;
   protected int outputLargeDataBufferListSize = 20;
   protected boolean useLocateRequest = false;
   protected int queueDepth = 0;
   protected int proxyStubs = 0;
   private boolean alwaysUseOMG4796 = false;
   private boolean useOMG5689 = true;
   private boolean allowUserInterrupt = false;
   private boolean enableWCharSend = false;
   private boolean enableWCharReceive = false;
   private boolean useHarmonyClassLibrary = false;

   protected PluginRegistry pluginRegistry;
   protected SubcontractRegistry subcontractRegistry;
   protected InterceptorManager interceptorManager;
   protected ObjectResolver objectResolver = null;

   static final int defaultInitialServicesPort = 2809;

   protected boolean debug = false;
   protected boolean isRunningInApplet = false;
   protected java.lang.Object shutdownObj = new java.lang.Object();

   // Client for resolving and registering initial references
   protected com.ibm.rmi.corba.InitialReferenceClient initialReferenceClient;

   // Table of TypeCodes built by impl (Key is typeID and value is TypeCode)
   private static ConcurrentHashMap typeCodeMap = new ConcurrentHashMap();

   private String savedId = null;
   private com.ibm.rmi.corba.TypeCodeImpl savedCode = null;

   // Cache of the ValueFactory instances registered with the ORB
   protected Hashtable valueFactoryCache = new Hashtable();

   /** thread pool max size */
   private int tpMaxSize = Integer.MAX_VALUE;
   /** thread pool min size */
   private int tpMinSize = 1;
   /** thread pool time out */
   private int tpTimeOut = -1; // -1 == no time out
   /** thread pool growable */
   private boolean tpIsGrowable = false;

   /** Number of request retries on the client side */
   private int requestRetriesCount = 1;

   /** Delay between retries of request on the client side */
   private int requestRetriesDelay = 0; // No delay

   /** Client connection timeout in seconds */
   private int requestTimeout = 0; // No timeout

   /** Client connection timeout for locate request in seconds */
   private int locateRequestTimeout = 0; // No timeout

   /** Client connection timeout in seconds for the scenario
    * when more fragments are expected but none of them arrives */
   private int fragmentTimeout = 300;

   /** Client connection timeout in seconds for establishing a
    * connection to the server. */
   private int connectTimeout = 0;

   private int socketWriteTimeout = 0;

   private Timer timer = null;

   private boolean clientCallback             = false;
   private boolean noLocalInterceptors        = false;
   private boolean cbSupported                = true;
   private boolean usingDefaultLocalHost      = true;
   private boolean usingDefaultListenerPort   = true;
   private boolean codebaseURLEnabled = false;
   private boolean noLocalCopies = false;

   private boolean serverKeepAlive = false;

   private boolean alwaysSendConnectionContexts = false;
   private static HashMap sendConnectionContextsMap = null;
   static {
      sendConnectionContextsMap = new HashMap();
      sendConnectionContextsMap.put("true","always");
      sendConnectionContextsMap.put("false","once");
   }

   private int connectionMultiplicity = 1; // number of connections to server
   private int highWaterMark          = 240; // server side connection limit
   private int lowWaterMark           = 100; // server side connection limit

   // plugins
   private PMIPlugin pmiServer;
   private LSDPlugin lsdPlugin;
   private WLMPlugin fWLMPlugin;
   private J2EEContainerPlugin j2EEPlugin;
   private boolean checkedPMIPlugin = false;
   private boolean checkedLSDPlugin = false;
   private boolean checkedWLMPlugin = false;
   private boolean checkedJ2EEPlugin = false;

   private BufferPool bufferPool;
   private BufferPool largeDataBufferPool;

   private short addressingDisposition = 0;

   protected org.omg.CORBA.portable.ObjectImpl servantOld = null;
   protected org.omg.CORBA.portable.ObjectImpl servantNew = null;

   private DisconnectedDelegate disconnectedDelegate = null;
   private boolean isSINOClient = true;

   private byte maxGIOPMinor = (byte) 2;

   private short extendedVersionId = -1;

   private ServiceContext partnerVersionCtx = null;

   private final TransportPolicy transportPolicy = new TransportPolicy ();
   private ORBWorkQueueUsePolicy workQueueUsePolicy = ORBWorkQueueUsePolicy.ALWAYS;

   private static BufferedTrcLogger traceBuffer = null;

   // Lock and flag for the one-time RAS initialization
   private static Boolean ORBRasInitialized = new Boolean(false);

   private CodeSetComponentInfo nativeCodeset = null;
  private POAImpl rootPOA;

   /************************* Initialization Methods ****************************/

   /**
    * NO ARGUMENT CONSTRUCTOR
    */

   protected ORB() {
      initialReferenceClient = new com.ibm.rmi.corba.InitialReferenceClient(this);
      subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB)this);
   }

   public int getSocketWriteTimeout() {
      return socketWriteTimeout;
   }

   public Timer getTimer() {
      return timer;
   }
   /**
    * Method pluginRegistry.
    *
    * @return PluginRegistry
    */
   public PluginRegistry pluginRegistry() {
      return pluginRegistry;
   }

   public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
      checkState(false);
      return interceptorManager;
   }

   public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManagerWithoutStateCheck() {
      return interceptorManager;
   }
   /**
    * Method to access the disconnected delegate in the ORB.
    *
    * @return a DisconnectedDelegate instance.
    */
   public DisconnectedDelegate getDisconnectedDelegate() {
      if ( null == disconnectedDelegate ) {
         disconnectedDelegate = new DisconnectedDelegate();
      }

      return disconnectedDelegate;
   }

   /**
    * Method to initialize the named plugins in the given order.
    *
    * @param plugins - list of plugin names
    */
   private void initializePrereqPlugins(String[] plugins)  {
      for (int i = 0; i < plugins.length; i++) {
         pluginRegistry.initPlugin(plugins[i]);
      }
   }

   private void initializeThreadPoolPlugin() {
      pluginRegistry.initPlugin(THREADPOOL_PLUGIN);
      setThreadPool((com.ibm.CORBA.iiop.ThreadPool)
         pluginRegistry.getInstance(THREADPOOL_PLUGIN));
   }

   public boolean useWorkQueue() {
      return (workQueueUsePolicy != ORBWorkQueueUsePolicy.NEVER);
   }

   /**
    * Method to initialize the prerequisite plugins, the default subcontracts
    * and the thread pool, reader pool and transport plugins.
    */
   private void initializePrereqPlugins() {
      // The first group must be ready before the second: the subcontract initializer depends on
      // the PMI plugin and the PropertyManager.
      initializePrereqPlugins(FIRST_PREREQ_PLUGINS);
      initializePrereqPlugins(SECOND_PREREQ_PLUGINS);

      // Register default subcontracts after plug-ins are initialized
      getSubcontractRegistry().registerDefaultSubcontracts();

      // create the default bootstrap server if the JDK server subcontract
      // is being used
      if (getSubcontractRegistry().getServerSubcontract(0).getClass() ==
             ServerDelegate.class) {
         ((com.ibm.CORBA.iiop.ORB)this).createBootstrapServer(null);
      }

      // In CFW mode the GIOP channel is initialized before the IIOP channel, and the thread pool
      // is created only when the IIOP channel's work-queue policy is not NEVER; getThreadPool
      // throws otherwise.
      if (useCFW()) {
         pluginRegistry.initPlugin(GIOPCHANNEL_PLUGIN);
         pluginRegistry.initPlugin(IIOPCHANNEL_PLUGIN);

         // TCP/IP Channel Framework based ThreadPool
         workQueueUsePolicy =
            ((com.ibm.CORBA.channel.IIOPChannelPlugin) getPlugin(IIOPCHANNEL_PLUGIN)).
               getOrbWorkQueueUsePolicy();
         if (useWorkQueue()) {
            initializeThreadPoolPlugin();
         }
         setTransportMode();
      } else {
         // Original Plug In ThreadPool plugin
         initializeThreadPoolPlugin();

         // In pluggable mode the reader pool must exist, and setTransportMode must run, before the
         // transport plugin is initialized.
         pluginRegistry.initPlugin(READERPOOL_PLUGIN);
         setReaderPool((com.ibm.CORBA.transport.ReaderPool)
            pluginRegistry.getInstance(READERPOOL_PLUGIN));

         setTransportMode();
         pluginRegistry.initPlugin(TRANSPORT_PLUGIN);
         setTransport((com.ibm.CORBA.transport.Transport)
            pluginRegistry.getInstance(TRANSPORT_PLUGIN));
      }

      Trc.info(pluginRegistry,  CLASS,"initializePrereqPlugins:622");
   }

   /**
    * Method to initialize the remaining plugins.
    */
   private void initializePlugins() {
      pluginRegistry.initPlugins();
      Trc.info(pluginRegistry,  CLASS,"initializePlugins:631");
   }


   /**
    * Method to initialize interceptors based on the list passed in.
    *
    * @params List interceptorList - list of ORBInitializer class names
    */
   protected void initializeInterceptors(List interceptorList) {
      Trc.begin(CLASS,"initializeInterceptors:640");

      CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
      CurrentImpl currentImpl = new CurrentImpl(this);

      try {
         register_initial_reference("CodecFactory", codecFactory);
         register_initial_reference("PICurrent", currentImpl);
      } catch (InvalidName ex) {
         Trc.ffdc(ex,  CLASS,"initializeInterceptors:650");

         throw new INTERNAL("initializeInterceptors:" + ex.toString(), 1229125016,
                            CompletionStatus.COMPLETED_NO);
      }

      // getInterceptorManager runs checkState(false), which passes here because orbParameters set
      // the state to ACTIVE beforehand.
      InterceptorManager intManager = (InterceptorManager) getInterceptorManager();

      // run pre_init each interceptor;
      // next run post_init; and
      // finally complete initialization of the InterceptorManager
      intManager.runPostInit( intManager.runPreInit(interceptorList) );
      // initComplete receives the PICurrent registered above, so both managers share one slot
      // table.
      intManager.initComplete(currentImpl);

      Trc.complete(CLASS,"initializeInterceptors:668");
   }

   /**
    * Method to initialize the DynAnyFactory for the ORB.
    */
   private void initializeDynAnyFactory() {
      Trc.begin(CLASS,"initializeDynAnyFactory:678");
      try {
         register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
      }
      catch (Exception ex) {
         Trc.ffdc(ex,  CLASS,"initializeDynAnyFactory:685");
         throw new INTERNAL("initializeDynAnyFactory:" + ex.toString(), 1229125016,
                            CompletionStatus.COMPLETED_NO);
      }
      Trc.complete(CLASS,"initializeDynAnyFactory:691");
   }

      /**
       * Method to initialize the POA for the ORB.
       */
      private synchronized void initializePOA() {
         Trc.begin1(Trc.clz(rootPOA),  CLASS,"initializePOA:700");
         // The if guards the entire try, so a second call does nothing; with the method
         // synchronized, at most one root POA is ever created.
         if (rootPOA == null)
         try {
            // POACurrent is registered before the root POA is created, and RootPOA is registered
            // only after creation succeeds.
            register_initial_reference("POACurrent", new POACurrent());
            rootPOA = POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB)this);
            register_initial_reference("RootPOA", rootPOA);
         }
         catch (Exception ex) {
            Trc.ffdc(ex,  CLASS,"initializePOA:711");
            throw new INTERNAL("initializePOA:" + ex.toString(), 1229125016,
                            CompletionStatus.COMPLETED_NO);
         }
         Trc.complete(Trc.clz(rootPOA),  CLASS,"initializePOA:717");
      }

   /**
    * Initialize the ORB RAS framework once per class.
    * <P>
    * Loads the given ORB RAS manager class, or the default ORB RAS manager
    * if none is given or it cannot be loaded, and installs its message and
    * trace loggers. A buffered trace logger in use before is kept so its
    * contents can be traced later.
    *
    * @param String rasManagerClass - The class name of an ORB RAS Manager.
    *
    * @param boolean inApplet - whether the ORB runs in an applet
    */
  private static void initializeORBRas(String rasManagerClass, boolean inApplet) {
       /*
        * Only one thread performs the initialization; others block
        * on the flag and return once it is set.
        */
      synchronized (ORBRasInitialized) {
         if (ORBRasInitialized.booleanValue()) { return; }

         // If the RAS Manager was not specified
         // need to create the default ORBRasManager.

         boolean createDefaultRasManager =
            ((rasManagerClass == null) || (rasManagerClass.equals("")));

         ORBRasManager orbRasManager = null;
         if (createDefaultRasManager == false) {
             // The RAS Manager was specified so try to load it.
             try {
                 orbRasManager = (ORBRasManager) javax.rmi.CORBA.Util.loadClass(
                                                               rasManagerClass,
                                                               null,
                                                               null).newInstance();
             } catch (Exception ex) {
               // Here the user specified RAS manager class could not be loaded
               // so now create the default ORBRasManager instead.
                createDefaultRasManager = true;
                System.err.println("Could not start RAS Manager " + rasManagerClass);
                ex.printStackTrace();
            }
         }
         if (createDefaultRasManager) {
             orbRasManager = new DefaultORBRasManager();
         }

         // A buffered logger that was active before this point is kept so traceBufferedTrace can
         // replay what it collected once the real logger is set.
         if (Trc.logger() instanceof BufferedTrcLogger) {
            traceBuffer = (BufferedTrcLogger) Trc.logger();
         }
         // The old logger is switched off before it is replaced; parseDebugProperties turns
         // logging back on later if it is configured.
         Trc.logger().setLogging(false);

         Trc.msgLogger(orbRasManager.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas"));
         Trc.logger(orbRasManager.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas"));

         Trc.inApplet(inApplet);
         ORBRasInitialized = Boolean.TRUE;
      }  // synchronized
   }  // initializeORBRas

   /**
    * Method to return the Server Id.
    *
    * @return int
    */
   protected int getServerId() {
      return serverId;
   }


   /**
    * Method to return the ORB Id.
    *
    * @return String
    */
   protected String getORBId() {
      return orbId;
   }

   protected Properties propList;
   protected Map propManagers;
   protected BuiltinPropertyManager orbPropMgr;

   /**
    * This method gives access to predefined properties in ORB. This
    * is primarily being done to give WLM and other components access
    * to some of the ORB properties
    * @param prop String name of the predefined property in ORB
    * @return String value of the property if found else null
    */
   protected String getProperty(String prop) {
      if (prop != null) {
         if (propManagers.containsKey(prop)) {
            return ((com.ibm.CORBA.iiop.PropertyManager)propManagers.get(prop)).getProperty(prop);
         }
      }
      return null;
   }


   /**
    * This method allows access to a predefined set of properties that are
    * modifiable after the ORB has been initialized.
    * @param prop String name of the predefined property in ORB
    * @param value String value for the property
    * @return boolean indicating if the property was successfully updated
    */
   public boolean setProperty(String prop, String value) {
      if (prop != null) {
         if (propManagers.containsKey(prop)) {
             return ((com.ibm.CORBA.iiop.PropertyManager)propManagers.get(prop)).setProperty(prop, value);
         }
      }
      return false;
   }

   /**
    * Method to return the bootstrap host.
    *
    * @return String
    */
   protected String getBootstrapHost() {
      return ORBInitialHost;
   }

   /**
    * Method to return the local host.
    *
    * @return String
    */
   protected String getLocalHost() {
      return ORBServerHost;
   }

   /**
    * Method to return the specified local host name.
    *
    * @return String Null string if none was specified
    */
   public String getUserSpecifiedLocalHost() {
      /*
       * If we are using the default local host, then it was not specified by the user.
       */
      return (usingDefaultLocalHost ? null : ORBServerHost);
   }

   /**
    * Method to return the bootstrap port.
    *
    * @return int
    */
   protected int getBootstrapPort() {
      return ORBInitialPort;
   }

   /**
    * Method to return the configured url to the naming services.
    *
    * @return java.net.URL
    */
   protected URL getInitialReferencesURL() {
      return initialReferenceClient.getServicesURL();
   }

   /**
    * Method to return the listener port.
    *
    * @return int
    */
   synchronized public int getListenerPort() {
      return ORBServerPort;
   }

   /*
    * The ThreadPool plugin instance.
    */
   private ThreadPool fThreadPool = null;
   private Boolean fThreadPoolKey = new Boolean(true);

   /**
    * Method to return instance of the default ThreadPool plugin.
    * Requires useWorkQueue() return true;
    *
    * @return com.ibm.CORBA.iiop.ThreadPool
    */
   public ThreadPool getThreadPool() {

      // The null check runs before the lock. In CFW mode with a NEVER work-queue policy no pool is
      // ever set, so this always throws.
      if (fThreadPool == null) {
         String msg = Utility.getMessage("ORB.NullgetThreadPool");

         Trc.fail(msg, " useWorkQueue=", Trc.str(useWorkQueue()),
                  CLASS,"getThreadPool:917");
         throw new java.lang.NullPointerException(msg);
      }

      ThreadPool tp;
      synchronized (fThreadPoolKey) {
         tp = fThreadPool;
      }
      return (tp);
   }

   /**
    * Method to set the ORB specific ThreadPool plugin to use.
    *
    * @param com.ibm.CORBA.iiop.ThreadPool
    */
   protected void setThreadPool(ThreadPool tp1) {
      if (tp1 == null)  {
         String msg = Utility.getMessage("ORB.NullsetThreadPool");

         Trc.fail(msg, CLASS,"setThreadPool:936");
         throw new java.lang.NullPointerException(msg);
      }

      synchronized (fThreadPoolKey) {
         Trc.info("Setting ThreadPool plugin=", tp1,  CLASS,"setThreadPool:940");
         // A replaced pool gets cleanup, but setting the same instance again does not, so a live
         // pool is never cleaned.
         if (tp1 != fThreadPool && fThreadPool != null) {
            // clean up previous threadpool;
            fThreadPool.cleanup();
         }

         fThreadPool = tp1;
      }
   }

   /*
    * The ORB reader pool plugin instance.
    */
   private ReaderPool fReaderPool = null;
   private Boolean fReaderPoolKey = new Boolean(true);


   /**
    * Method to return the Plugin instance use as the ORB reader pool.
    *
    * @return com.ibm.CORBA.transport.ReaderPool
    */
   public ReaderPool getReaderPool() {
      if (fReaderPool == null) {
         String msg = Utility.getMessage("ORB.NullgetReaderPool");

         Trc.fail(msg, CLASS,"getReaderPool:970");
         throw new java.lang.NullPointerException(msg);
      }

      ReaderPool rp;
      synchronized (fReaderPoolKey) {
         rp = fReaderPool;
      }
      return (rp);
   }

   /**
    * Method to set the ORB specific Plugin instance use as the
    * reader pool.
    *
    * @param com.ibm.CORBA.transport.ReaderPool reader pool to use
    */
   private void setReaderPool(ReaderPool rp) {
      if (rp == null)  {
         String msg = Utility.getMessage("ORB.NullsetReaderPool");

         Trc.fail(msg, CLASS,"setReaderPool:988");
         throw new java.lang.NullPointerException(msg);
      }

      synchronized (fReaderPoolKey) {
         Trc.info("Setting reader pool plugin = ", rp,  CLASS,"setReaderPool:992");

         fReaderPool = rp;
      }
   }


   private Boolean fTransportKey = new Boolean(true);

   // property value limits
   private static final int MAX_TIMEOUT = 2147483;
   private static final int MAX_RETRY_COUNT = 10;
   private static final int MAX_RETRY_DELAY = 60000;
   private static final int MAX_REQUEST_TIMEOUT = 2147483;
   private static final int MAX_LOCATE_REQUEST_TIMEOUT = 2147483;
   private static final int MAX_FRAGMENT_TIMEOUT = 600;
   private static final int MAX_CONNECT_TIMEOUT = 300;
   private static final int MIN_HIGH_WATER_MARK = 0;
   private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

   /**
    * Method to set the ORB specific transport Plugin instance to use.
    *
    * @param com.ibm.CORBA.transport.Transport service call interface
    */
   protected void setTransport(com.ibm.CORBA.transport.Transport t1) {
      if (t1 == null)  {
         String msg = Utility.getMessage("ORB.NullsetTransport");

         Trc.fail(msg, CLASS,"setTransport:1020");
         throw new java.lang.NullPointerException(msg);
      }

      synchronized (fTransportKey) {
         Trc.info("Setting Transport plugin = ", t1,  CLASS,"setTransport:1025");
         ((TransportManager) getTransport()).setTransport(t1);
      }
   }

   /**
    * Method to return boolean indicating if to use the
    * TCP/IP channel framework split code for the ORB.
    *
    * @return boolean true is the channel framework should be used, false if not
    */
   public boolean useCFW() {
      return (transportPolicy.getMode() == TransportPolicy.CFW);
   }

   /**
    * Method to return the WLM plugin if it exists.
    *
    * @return WLMPlugin
    */
   public WLMPlugin getWLMPlugin() {
       // A positive result is cached. A null result is cached only after initialization (state >
       // ACTIVE); during ACTIVE the lookup is retried because the plugin may not be registered
       // yet.
       if (checkedWLMPlugin) { return fWLMPlugin; }

       int state = checkState(true);
       if (pluginRegistry != null) {
           fWLMPlugin = (WLMPlugin) pluginRegistry.getInstance(WLM_PLUGIN);
       }
       if (fWLMPlugin != null || state > ACTIVE) {
           checkedWLMPlugin = true;
       }
       return fWLMPlugin;
   }

   /**
    * Method to return the object resolver.
    *
    * @return ObjectResolver object resolver to use
    */

   protected ObjectResolver getObjectResolver() {
      return objectResolver;
   }

   /************************* CORBA Methods ****************************/

   /**
    * Registers an object with server subcontract 1 using the given
    * template profile.
    *
    * @params object org.omg.CORBA.Object   object to register
    *          templateProfile  Profile     template profile
    * @return none
    */

   public void register(org.omg.CORBA.Object object, Profile templateProfile) {

      Trc.begin1(object.getClass().getName(),  CLASS,"register:1108");

      if (objectResolver == null) {
         Trc.warn(Utility.getMessage("ORB.noObjectResolver"),  CLASS,"register:1111");
         throw new org.omg.CORBA.OBJ_ADAPTER("error registering - objectResolver is null",
               1229126548, CompletionStatus.COMPLETED_NO);
      }

      try {
         getSubcontractRegistry().getServerSubcontract(1).createObjref(null, object, templateProfile);
      }
      catch (Exception ex) {
         Trc.ffdc(ex,  CLASS,"register:1123");
         throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + ex.toString(),
                                              1229126539, CompletionStatus.COMPLETED_NO);
      }

      Trc.complete("File read successfully",  CLASS,"register:1130");
   }

   /**
    * Registers an object with server subcontract 1 under the given id,
    * wrapped in a UserKeyImpl.
    *
    * @params object org.omg.CORBA.Object   object to register
    *          id     byte[]                object ID
    *          templateProfile  Profile     template profile
    * @return none
    */

   public void register(org.omg.CORBA.Object object, byte[] id, Profile templateProfile) {
       register(object, new UserKeyImpl(id), templateProfile);
    }

   /**
    * Registers an object with server subcontract 1 under the given user key.
    *
    * @params object org.omg.CORBA.Object   object to register
    *          uKey   UserKey               object key
    *          tp     Profile               template profile
    * @return none
    */

   public void register(org.omg.CORBA.Object object, UserKey uKey, Profile tp) {

      Trc.begin1(object.getClass().getName(), CLASS,"register:1156");

      if (objectResolver == null) {
         Trc.warn(Utility.getMessage("ORB.noObjectResolver"),  CLASS,"register:1159");
         throw new org.omg.CORBA.OBJ_ADAPTER("error registering - objectResolver is null",
               1229126549, CompletionStatus.COMPLETED_NO);
      }

      try {
         getSubcontractRegistry().getServerSubcontract(1).createObjref(uKey, object, tp);
      }
      catch (Exception ex) {
         Trc.ffdc(ex,  CLASS,"register:1172");
         throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't " +
                                              "get Server Subcontract:" + ex.toString(),
                                              1229126540, CompletionStatus.COMPLETED_NO);
      }

      Trc.complete(CLASS,"register:1179");
   }


   /**
    * CORBA method to remove a TIE; delegates to disconnect.
    *
    * @param object Object to remove <br>
    * @return none
    */

   public void unregister(org.omg.CORBA.Object object) {
      try {
         disconnect(object);
      } catch (Exception ex) {
         Trc.ffdc(ex,  CLASS,"unregister:1195");
         throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - " +
                                              "disconnect call:" + ex.toString(),
                                              1229126541, CompletionStatus.COMPLETED_MAYBE);
      }
   }


   /************************* JavaSoft Initialization Methods ****************************/

   /**
    * Method to initialize the ORB parameters for an applet.
    */

   protected void set_parameters(Applet app, Properties props) {
      /*
       * Indicate the an Applet environment.
       */
      isRunningInApplet = true;

      initApplet = app;

      initProps = props;

      if (app != null) {
         appletHost = app.getCodeBase().getHost();
         appletCodeBase = app.getCodeBase();
      }
      orbParameters(null, app, props);
   }

   /**
    * Method to initialize the ORB parameters for an application.
    *<p>
    * @params String[] - command line arguments
    *          Properties - ORB properties
    */

   protected void set_parameters(String[] args, Properties props) {
     /*
       * Indicate the an Application environment.
       */
      isRunningInApplet = false;
      arguments = args;
      initProps = props;
      if(props != null){
	objectResolver = (ObjectResolver)props.get("com.ibm.CORBA.ObjectResolver");
      }
      orbParameters(args, null, props);
      /*
       * If a listener port was specified, initialize the transports now.
       */
      if (!usingDefaultListenerPort) {
         getTransport().initTransports();
      }
   }

   /**
    * Method that processes the ORB parameters, creates the buffer pools
    * and initializes plugins and interceptors.
    *
    * @params String[]- inited standalone app
    *         Applet  - inited applet apps
    *         Properties - props passed on the applet or main app
    *
    * @return none
    */
   private void orbParameters(String[] args, Applet app, Properties props) {
      // State goes to ACTIVE before anything else so that the plugin getters and checkState calls
      // made during initialization do not throw BAD_INV_ORDER for a NOTREADY ORB; it moves to
      // INITIALIZED only after every plugin and interceptor has been set up.
      setState(ACTIVE);

      pluginRegistry = new PluginRegistry((com.ibm.CORBA.iiop.ORB)this);

      interceptorManager = new InterceptorManager(this);

      List interceptorList = new ArrayList();
      List pluginList      = new ArrayList();
      propManagers = new HashMap();

      orbPropMgr = new BuiltinPropertyManager(this);
      propList   = orbPropMgr.getProperties();

      // Plugins and interceptors are collected before properties are parsed because plugins can
      // contribute property managers; sources are read in the order java.home file, user.home
      // file, system properties, then the ORB.init properties, so a later source can add or
      // disable entries named by an earlier one.
      extractPlugins( interceptorList, pluginList, getSysProps(), props );
      /*
       * Now that we potentially have plug ins check what ORB properties are set.
       */
      parseProperties(propList);

      /*
       * If a Buffer Pool should be used for the fragment buffers.
       */
      if ((fragmentSize > 0) && (fragmentSize != CDRWriter.getDefaultBufferSize())) {
         bufferPool = new com.ibm.rmi.iiop.BufferPool("fragBufferPool",
                                                      fragmentSize,
                                                      outputBufferListSize);
      }

      if ((largeDataBufferSize > 0) &&
          (largeDataBufferSize != CDRWriter.getDefaultBufferSize())) {

         Trc.info("Creating a pool of ", Trc.str(largeDataBufferSize),
                   "-byte buffers. The capacity of the pool is ",
                   Trc.str(outputLargeDataBufferListSize),  CLASS,"orbParameters:1334");

         largeDataBufferPool = new com.ibm.rmi.iiop.BufferPool("LargeDataBufferPool",
                                                               largeDataBufferSize,
                                                               outputLargeDataBufferListSize);
      }

      // initialize plug-in
      instantiatePlugins(pluginList);

      /*
       * Requires that any plugin instances be loaded.
       */
      decideTransportMode();

      initializePrereqPlugins();

      /* Set default initial references from the arguments and properties.
       */
      initialReferenceClient.setDefaultRefs(args);
      initialReferenceClient.setDefaultRefsFromProperties(props);

      initializeDynAnyFactory();

     /*
       * Create the CodecFactory and PICurrent
       * instances and initialize the InterceptorManager.
       */
      initializeInterceptors(interceptorList);

      // Remaining plugins start last; the prerequisite plugins were already initialized in
      // initializePrereqPlugins.
      initializePlugins();

      setState(INITIALIZED);
   }


   /*
    * Decide transport mode for ORB
    */
   private void decideTransportMode()
   {
      // A null list means no instance of that plugin type was configured; a non-null list, even an
      // empty one, counts as enabled.
      List transportList      = pluginRegistry.
         getUnloadedInstanceList(TRANSPORT_PLUGIN);

    List chainFWList        = pluginRegistry.
        getUnloadedInstanceList(IIOPCHANNEL_PLUGIN);

    List giopChannelList    = pluginRegistry.
       getUnloadedInstanceList(GIOPCHANNEL_PLUGIN);

    boolean transportPluginEnabled =
        (transportList != null) ? true:false;

    boolean chainFWPluginEnabled =
        (chainFWList != null) ? true:false;

    boolean giopChannelPluginEnabled =
        (giopChannelList != null) ? true:false;

    /*
     * If the transport plugin is specified
     */
    if (transportPluginEnabled) {
      // The transport plugin cannot be combined with the channel framework plugins
      if (chainFWPluginEnabled || giopChannelPluginEnabled)
      {
        /*
         * Build a nice string containing the offending plugs in
         * to make the users diagnostics easier.
         */
        StringBuffer plugData = new StringBuffer("Plugin ");

        if (chainFWPluginEnabled)
        {
          plugData.append(IIOPCHANNEL_PLUGIN);

          if (giopChannelPluginEnabled)
          {
            // Offset 6 is just after "Plugin", so the text becomes "Plugins" when both channel
            // plugins are named.
            plugData.insert(6, 's');
            plugData.append(" and ").append(GIOPCHANNEL_PLUGIN);
            plugData.append(" are ");
          }
          else
          {
            plugData.append(" is ");
          }
        }
        else
        {
          plugData.append(GIOPCHANNEL_PLUGIN).append(" is ");
        }

        plugData.append("not compatible with plugin ");
        plugData.append(TRANSPORT_PLUGIN);
        plugData.append(". Review the specified ORB properties ");
        plugData.append("to resolve this conflict.");

        String errorString = plugData.toString ();

        Trc.ffdc(errorString, CLASS,"decideTransportMode:1405");
        throw new org.omg.CORBA.INTERNAL(errorString, 1229125016,
                                         CompletionStatus.COMPLETED_NO);
      }
      else
      {
        transportPolicy.setMode (TransportPolicy.PLUGGABLE);
      }
    }
    else if(chainFWPluginEnabled || giopChannelPluginEnabled)
    {
      transportPolicy.setMode (TransportPolicy.CFW);
    }
    else
    {
      // This keeps the mode already set from the TransportMode property, or the policy default.
      transportPolicy.setMode (transportPolicy.getMode());
    }
  }

  /**
   * Method that instantiates the plug-ins.
   */
  private void instantiatePlugins(List pluginList) {
      pluginRegistry.instantiatePlugins(pluginList);
      Trc.info(pluginRegistry,  CLASS,"instantiatePlugins:1427");
  }

   /**
    * Whether the argument is a flag without a separate value;
    * currently no argument is.
    */
   private boolean singleParam(String s) {
      // Since this always returns false, every -ORB argument takes the following argument as its
      // value.
      return false;
   }

   /**
    * Load all properties from the command line arguments.
    *
    * @params Properties   - the Properties structure to add them to
    *         String[]     - the accompanying arguments from the command line
    *         String[]     - the keys we are searching for
    * @return none
    */
   private void loadSettingsFromArgs(Properties props, String[] args, String[] keysToSearch) {
      if (args == null) {
         return;
      }

      Properties newProps = new Properties();

      // "-ORBInitialHost h" yields both org.omg.CORBA.ORBInitialHost=h and
      // com.ibm.CORBA.InitialHost=h. A trailing -ORB flag that has no value is dropped.
      for (int i = 0; i < args.length; i++) {
         // Only add if it is actually ORB related
         if (args[i] != null && args[i].startsWith("-ORB")) {
            // Single-valued properties
            if (singleParam(args[i])) {
               newProps.put("org.omg.CORBA."+args[i].substring(1), args[i]);
               newProps.put("com.ibm.CORBA."+args[i].substring(4), args[i]);
            } else {
               // Normal properties - property and value
               if (i + 1 < args.length && args[i + 1] != null) {
                  newProps.put("org.omg.CORBA."+args[i].substring(1), args[i + 1]);
                  newProps.put("com.ibm.CORBA."+args[i].substring(4), args[i + 1]);

                  // Skip over the value argument.
                  i++;
               }
            }
         }
      }

      // Only keys in keysToSearch are copied; other -ORB arguments are discarded here.
      loadSettings(props, newProps, keysToSearch);
   }

  /**
   * Load all the properties from the HTML of the applet.
   * If the value of the property is a URL, convert that to
   * a fully qualified URL relative to the applet.
   *
   * @params Properties   - the Properties structure to add them to
   *         Applet       - the accompanying applet
   *         String[]     - the keys we are searching for
   *         String[]     - the list of keys that contain URL type values
   * @return none
   */
   private void loadSettingsFromApplet(Properties props, Applet app,
                                       String[] keysToSearch, String[] keysToResolve) {
      if (app == null)
         return;

      Properties newProps = new Properties();

      for (int i = 0; i < keysToSearch.length; i++) {
         String value = app.getParameter(keysToSearch[i]);

         if (value != null) {
            newProps.put(keysToSearch[i], value);
         }
      }

      loadSettings(props, newProps, keysToSearch);

      // Resolve URL-valued properties relative to the applet's document base
      for (int i = 0; i < keysToResolve.length; i++) {
         String value = props.getProperty(keysToResolve[i]);

         if (value != null) {
            try {
               URL url = new URL(app.getDocumentBase(), value);
               props.put(keysToResolve[i], url.toExternalForm());
            } catch (java.net.MalformedURLException mue) {
	   // do nothing  
            }
         }
      }
   }


  private static String getSystemProperty(final String name) {
      return (String) AccessController.doPrivileged(
         new PrivilegedAction() {
            public Object run() {
               return System.getProperty(name);
            }
         }
      );
   }

   private static Properties getSysProps() {
      return (Properties) AccessController.doPrivileged(
         new PrivilegedAction() {
            public Object run() {
               return System.getProperties();
            }
         }
      );
   }

  /**
   * Read the property input from configuration sources.
   *
   * @params PropertyManager - the manager owning the keys
   *         String[] - the property keys to look for
   *         String[] - the keys that contain URL type values
   * @return Properties  - application properties
   *
   */
   protected Properties readProperties(PropertyManager propMgr, String[] keysToLookFor,
                                       String[] urlnames) {
      Trc.begin1(propMgr == null ? null : propMgr.getClass().getName(),  CLASS,"readProperties:1573");
      // Create new properties list that will be filled from non-ORB sources
      // and then passed to ORB property manager as a SourcedProperties
      // object
      SourcedProperties outProps = new SourcedProperties();

      // When no keys are requested an empty result is returned without registering the manager, so
      // a null propMgr is allowed in that case.
      if((keysToLookFor == null) || (keysToLookFor.length == 0)){
         return outProps;
      }

      if(propMgr == null){
         throw new BAD_PARAM("PropertyManager is null",
                             1229124129, CompletionStatus.COMPLETED_NO);
      }

      // Register the manager for each key, notifying any manager it overrides
      int len = keysToLookFor.length;
      // The latest manager to claim a key takes it over; the earlier one is told through override
      // before it is replaced.
      for(int i = 0; i < len; i++){
         if(propManagers.containsKey(keysToLookFor[i])){
            ((PropertyManager)propManagers.get(keysToLookFor[i])).override(keysToLookFor[i], propMgr);
         }
         propManagers.put(keysToLookFor[i], propMgr);
      }

      String filename1 = System.getProperty("java.home") + File.separator +
                         "lib" + File.separator + "orb.properties";

      String filename2 = System.getProperty("user.home") + File.separator +
                         "orb.properties";

      // Later sources overwrite earlier ones, so the precedence from low to high is java.home
      // file, user.home file, system properties, ORB.init properties, command line; in an applet,
      // applet parameters come last and system properties are not read.
      if(!isRunningInApplet){
         outProps.setDefaultSource("File: "+filename1);
         loadSettings(outProps, loadPropsFromFile(filename1), keysToLookFor);
         outProps.setDefaultSource("File: "+filename2);
         loadSettings(outProps, loadPropsFromFile(filename2), keysToLookFor);
         outProps.setDefaultSource("System properties");
         loadSettings(outProps, getSysProps(), keysToLookFor);
         outProps.setDefaultSource("ORB.init");
         loadSettings(outProps, this.initProps, keysToLookFor);
         outProps.setDefaultSource("Command line args");
         loadSettingsFromArgs(outProps, this.arguments, keysToLookFor);
      }
      else{
         outProps.setDefaultSource(filename1);
         loadSettings(outProps, loadPropsFromFile(filename1), keysToLookFor);
         outProps.setDefaultSource(filename2);
         loadSettings(outProps, loadPropsFromFile(filename2), keysToLookFor);
         outProps.setDefaultSource("ORB.init");
         loadSettings(outProps, this.initProps, keysToLookFor);
         outProps.setDefaultSource("Applet parameter");
         loadSettingsFromApplet(outProps, this.initApplet, keysToLookFor, urlnames);
      }

      // The default source is cleared so that properties set later are not attributed to the last
      // source.
      outProps.setDefaultSource(null);

      // Output the property values if activated.
      if (Trc.enabled() && orbPropMgr != null){
         orbPropMgr.traceProperties(outProps);
      }

      checkForSupportedWASProperties(outProps);

      return outProps;
   }

   /**
    * Read the property input from a file on the file system.
    *
    * @param  path  - the path and name of the file
    * @return Properties  - application properties
    */
  private Properties loadPropsFromFile(final String path) {
      return (Properties) AccessController.doPrivileged(
         new PrivilegedAction() {
         	
            public Object run() {
               Trc.info("Looking for file: '", path, "'", CLASS,"loadPropsFromFile:1649");

               Properties props = new Properties();

               try {
                  File f = new File(path);

                  // A missing file gives an empty Properties, so callers get no properties from it
                  // without an error; a file that cannot be read is likewise reported and gives
                  // whatever was loaded.
                  if (!f.exists()) {
                     Trc.info("File '", path, "' not found", CLASS,"loadPropsFromFile:1654");
                     return props;
                  }

                  FileInputStream fis = new FileInputStream(f);
                  try {
                     props.load(fis);
                  } finally {
                     fis.close();
                  }

                  Trc.info("File '", path, "' read successfully", CLASS,"loadPropsFromFile:1666");
               } catch (IOException ex) {
                  Trc.warn("File '", path, "' could not be read",  CLASS,"loadPropsFromFile:1668");
                  Trc.ffdc(ex,  CLASS,"loadPropsFromFile:1669");
               }

               return props;
            }
         }
      );
   }

   /**
    *  Search the supplied properties for the names in the keys array and place as an ORB property.
    *
    * @params Properties  - Where to output the resulting properties
    */

   private void loadSettings(Properties outputProps, Properties inputProps, String[] keys) {
      loadSettings(outputProps, inputProps, keys, null);
   }

   /**
    *  Search the supplied properties for the names in the keys array and place as an ORB property.
    *  If a pattern is given, only keys matching it are used.
    *
    * @params Properties  - Where to output the resulting properties
    *
    */
   private void loadSettings(Properties outputProps, Properties inputProps,
                             String[] keys, String prefix) {
      if (inputProps == null) {
         return;
      }

      for (int i = 0; i < keys.length; i++) {
         // prefix is used as a regular expression that must match the whole key, not as a literal
         // prefix.
         if((prefix == null) || (keys[i].matches(prefix))){
            String value = inputProps.getProperty(keys[i]);

            if (value != null) {
               outputProps.put(keys[i], value);
            }
         }
      }
   }

   /**
    *  Scan the properties file for the plugins and interceptors
    *
    * @params List - list of interceptors found
    *         List - list of plugins found
    *         Properties - initial properties
    */
   private void extractPlugins(List interceptorList, List pluginList,
                               Properties initProps,
                               Properties instanceProps) {
      String filename1 = getSystemProperty("java.home")+ File.separator +
                         "lib" + File.separator + "orb.properties";

      String filename2 = getSystemProperty("user.home") + File.separator +
                         "orb.properties";

      Properties props1 = loadPropsFromFile(filename1);
      Properties props2 = loadPropsFromFile(filename2);

      extractPlugins(interceptorList, pluginList, props1);

      extractPlugins(interceptorList, pluginList, props2);

      extractPlugins(interceptorList, pluginList, initProps);

      extractPlugins(interceptorList, pluginList, instanceProps);
   }


   /**
    * Scan the properties file for the plugins and interceptors.
    *
    * @params List, Properties - initial properties
    *
    */
   private void extractPlugins(List interceptorList, List pluginList, Properties props) {
      if (props == null) {
         return;
      }

      Enumeration e = props.propertyNames();
      String pluginClass = "com.ibm.CORBA.ORBPluginClass.";
      String interceptorClass = "org.omg.PortableInterceptor.ORBInitializerClass.";
      String param, value;

      while (e.hasMoreElements()) {
         param = (String) e.nextElement();
         if (param.startsWith(interceptorClass)) {
           param = param.substring (interceptorClass.length ());

           boolean addIt = true;

           value = (String) props.get((interceptorClass + param));

           // A value of "false" in any case removes a name added by an earlier source; any other
           // value, including empty, adds it. A name already on the list is not added twice, so
           // the first occurrence keeps its position.
           if((value != null) && (value.equalsIgnoreCase("false"))){
              addIt = false;
           }

           // A key that is nothing but the prefix carries no class name and is ignored.
           if(param.length()>0){
              if(addIt){
                 if(interceptorList.contains(param)){
                     Trc.warn("Already specified - skipping interceptor: ",
                               param, CLASS,"extractPlugins:1775");
                 }
                 else{
                    Trc.info("Add interceptor: ", param,  CLASS,"extractPlugins:1778");
                    interceptorList.add(param);
                 }
              }   // if addIt
              else{
                   try {
                      Trc.info("Disable interceptor: ", param,  CLASS,"extractPlugins:1766");
                      // List.remove(Object) does not throw when the element is absent, so a
                      // missing name just leaves the list unchanged.
                      interceptorList.remove(param);
                   }
                   catch (IllegalArgumentException ex) {
                      Trc.info("interceptor: ", param, " not on list",  CLASS,"extractPlugins:1772");
                   }                 
              }  // else not addIt
           } // if length
         } // if starts with interceptorClass
	
         else if (param.startsWith(pluginClass)) {
           param = param.substring (pluginClass.length ());

           boolean addIt = true;

           value = (String) props.get((pluginClass + param));

           if((value != null) && (value.equalsIgnoreCase("false"))){
              addIt = false;
           }
           if (param.length() > 0) {
              if(addIt){ 
                 if(pluginList.contains(param)){
                    Trc.warn("Already specified - skipping plugin: ",
                              param,  CLASS,"extractPlugins:1803");
                 }
                 else{
                    Trc.info("Add Plugin: ", param,  CLASS,"extractPlugins:1806");
                    pluginList.add(param);
                 }
              }  // if addIt
              else{
                   try {
                      Trc.info("Disable Plugin: ", param,  CLASS,"extractPlugins:1795");
                      pluginList.remove(param);
                   }
                   catch (IllegalArgumentException ex) {
                      Trc.info("Plugin ", param, " not on list",  CLASS,"extractPlugins:1800");
                   }              
              }  // else not addIt 
           } // if length 
         } //else if starts with pluginclass
      }
   }


   /**
    *  Transfer the value of a deprecated property to its replacement, or
    *  report a clash if both are set with different values.
    *
    * @params SourcedProperties properties, String name of the new property,
    *         String name of the deprecated property
    */
   private void checkForDeprecatedProperty(SourcedProperties props,
                                           String newProp, String depProp) {
      checkForDeprecatedProperty(props, newProp, depProp, null);
   }

   private void checkForDeprecatedProperty(SourcedProperties props, String newProp,
                                           String depProp, HashMap valueMappingTable) {
      String where = "checkForDeprecatedProperty";

      String newPropValue = props.getProperty(newProp);

      String depPropValue = props.getProperty(depProp);

      String mappedDepPropValue = null;

      // With a mapping table the deprecated value is translated first: for SendConnectionContexts,
      // "true" becomes "always" and "false" becomes "once"; anything else maps to null.
      if (valueMappingTable != null) {
         mappedDepPropValue = (String)valueMappingTable.get(depPropValue);
      }

      // An empty new value counts as unset, so a deprecated value can still fill it.
      if ((newPropValue != null) && (!newPropValue.equals(""))){
         // New property was found.

         // If the deprecated property is also set, give
         // a message saying that its contribution is not being used
         if (depPropValue != null) {
            String useDepProp = null;

            // needed in case conversion picked out an invalid value
            if (valueMappingTable != null) {
               useDepProp = mappedDepPropValue;
            } else {
               useDepProp = depPropValue;
            }

            // Report only if the values differ
            if (!newPropValue.equalsIgnoreCase(useDepProp == null ? depPropValue : useDepProp)) {
	   String errorDesc = "Deprecated property '" + depProp + 
                                 "' clashes with property '" + newProp + 
                                 "' - property ignored.";

	   orbPropMgr.tracePropertyError(depProp,
                                            depPropValue,
                                            newPropValue,
                                            props.getSource(depProp),
                                            where+":1875",
                                            errorDesc);
            }
         }
      } else {
         // New property was not found, but old one was...transfer value.
         if (depPropValue != null) {
            String useDepProp = null;

            // needed in case conversion picked out an invalid value
            if (valueMappingTable != null) {
               useDepProp = mappedDepPropValue;
            } else {
               useDepProp = depPropValue;
            }

            // An unmappable deprecated value is reported and not transferred; the new property
            // stays unset.
            if (useDepProp == null) {
               Trc.warn("Invalid value (", depPropValue,
                        ") given for deprecated property ", depProp, ". The property will not be set.",
                         CLASS,where+":1859");
            } else {
               BuiltinPropertyManager.setSourcedProperty(props,
                                                         newProp,
                                                         useDepProp,
                                                         BuiltinPropertyManager.getLatestSource(props) + " (" + depProp + ": Deprecated)");
            }
         }
      }
   }

   /**
    * Check the list of deprecated properties.
    * See checkForDeprecatedProperty for details.
    *
    * @param Properties properties
    */
   private void checkForDeprecatedProperties(SourcedProperties props) {
      checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost", "org.omg.CORBA.ORBInitialHost");
      checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort", "org.omg.CORBA.ORBInitialPort");
      checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices");
      checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort","com.sun.CORBA.ORBServerPort");
      checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost","com.sun.CORBA.ORBServerHost");
      checkForDeprecatedProperty(props, "com.ibm.CORBA.SendConnectionContexts", "com.ibm.CORBA.sendCodeSetContext", sendConnectionContextsMap);
      checkForDeprecatedProperty(props, "org.omg.CORBA.ORBServerId", "com.ibm.CORBA.ServerId");
   }

   /**
    *  Warn the user about properties that are not implemented.
    *
    * @params Properties properties
    *         String properties that is not implemented
    */
   private void checkForUnimplementedProperty(Properties props, String prop) {
      if ((props != null) && (props.containsKey(prop))){
         Trc.ffdc("PLEASE NOTE that '" + prop + "' is currently not implemented"
                + " and has no effect on ORB behaviour.", CLASS,"checkForUnimplementedProperty:1931");
      }
   }

   /**
    * Output a list of unimplemented properties
    *
    * @param Properties properties
    */
   private void checkForUnimplementedProperties(Properties props)
   {
       checkForUnimplementedProperty(props, "org.omg.CORBA.ORBNoProprietaryActivation");
   }

   /**
    * Parse properties that are either depreciated or specifically for WAS
    *
    * @param properties
    */
   private void checkForSupportedWASProperties(SourcedProperties props)
   {
       if (props.containsKey("com.ibm.CORBA.iiop.noLocalCopies"))
       {
            noLocalCopies = parseBooleanProperty(noLocalCopies, "com.ibm.CORBA.iiop.noLocalCopies", props, "checkForSupportedWASProperties:1960");
       }
   }

   /**
    * Get the default bootstrap host.
    *
    * @return String - default bootstrap host
    */
   private String defaultBootstrapHost() {
      // In an applet the bootstrap host defaults to the host the applet was loaded from.
      return isRunningInApplet ? appletHost : defaultLocalHost();
   }

   /**
    * Get the default bootstrap port.
    *
    * @return int - default
    */
   private int defaultBootstrapPort() {
      return defaultInitialServicesPort;
   }

   /**
    * Get the default local host address.
    *
    * @return String
    */
   private String defaultLocalHost() {
      try {
         return InetAddress.getLocalHost().getHostAddress();
      }
      catch (Exception ex) {
         Trc.ffdc(ex,  CLASS,"defaultLocalHost:1992");
         throw new INTERNAL("defaultLocalHost:" + ex.toString(), 1229124995,
                            CompletionStatus.COMPLETED_NO);
      }
   }

   /**
    *  Parse all property input from configuration sources and initialize the
    *  ORB variables as appropriate.
    *
    * @params Properties  - application properties
    */
   private void parseProperties(Properties props) {
      SourcedProperties sourcedProps = toSourcedProperties(props);
      // process the RAS and debug properties first so that the parsing
      // of the remaining properties can be traced
      String rasMgrProp = "com.ibm.CORBA.RasManager";
      String debugOutputProp = "com.ibm.CORBA.Debug.Output";

      String rasManager = null;

      String output = sourcedProps.getProperty(debugOutputProp);
      // When tracing to stdout or stderr, use the default ORB RAS manager.
       if ("stderr".equals(output) || "stdout".equals(output)){
         rasManager = null;
      } else {
         rasManager = sourcedProps.getProperty(rasMgrProp);
      }

      // Initialize the ras manager and our trace
      initializeORBRas(rasManager, isRunningInApplet);

      // Set up debugging / logging options.
      String traceValue = parseDebugProperties(sourcedProps);

      // add Java vendor, version into RAS framework
      Version.logVersions();

      // To assist in debugging ORB module mixups, let's just get
      // the version numbers of the versions of jar files supplied.
      Version.checkVersions();

      // Trace any messages from buffered output device.
      traceBufferedTrace();

      if (Trc.enabled()) {
        Trc.info("ORB.init call sequence: ", Trc.stack("org.omg.CORBA.ORB.init"),  CLASS,"parseProperties:2060");
        checkForUnimplementedProperties(sourcedProps);
      }

      BuiltinPropertyManager.IntParser intParser = orbPropMgr.intParser;

      // Output the trace mode status
      traceDebugProperties(sourcedProps,traceValue,"parseProperties:2072");
      // Output messages for any deprecated properties
      checkForDeprecatedProperties(sourcedProps);

      serverKeepAlive = parseBooleanProperty(serverKeepAlive, "com.ibm.CORBA.EnableServerKeepAlive", sourcedProps, "parseProperties:2081");

      codebaseURLEnabled = parseBooleanProperty(codebaseURLEnabled,"com.ibm.CORBA.CodebaseURLEnabled", sourcedProps, "parseProperties:2084");

      // default this property to true
      isSINOClient = parseBooleanProperty(isSINOClient, "com.ibm.CORBA.SINOClient", sourcedProps, "parseProperties:2089");

      /*
       * The maximum GIOP minor version used by this ORB; it may only be
       * lowered from the default, down to 1.
       */
       maxGIOPMinor = (byte)intParser.boundedValueOf(sourcedProps,
                                                     "com.ibm.CORBA.MaxGIOPMinor",
                                                     1,
                                                     maxGIOPMinor,
                                                     maxGIOPMinor,
                                                     "parseProperties:2095",
                                                     false);
      // Get default values for bootstrap host and port
      ORBInitialHost = parseStringProperty(sourcedProps,"com.ibm.CORBA.BootstrapHost", defaultBootstrapHost(), "parseProperties:2101");
      ORBInitialPort =
          intParser.valueOf(sourcedProps,
                            "com.ibm.CORBA.BootstrapPort",
                            defaultBootstrapPort(),
                            "parseProperties:2105");

         /*
         * Parse property for the ORB local host name.
         */
      parseLocalHost(sourcedProps);
      /*
       * Parse property for the ORB listener port.
       */
      parseListenerPort(sourcedProps);
      /*
       * Parse property for the bootstrap naming URL string.
       */
      parseInitialReferencesURL(sourcedProps);
      /*
       * Parse property for the ORB Ascii Char Encoding value.
       */
      parseORBCharEncoding(sourcedProps);
      /*
       * Trace the ORB native codesets when enabled.
       */
      if (Trc.enabled()) traceCharEncoding();
      /*
       * Parse property for the ORB WChar default encoding value.
       */
      parseORBWCharDefault(sourcedProps);
      /*
       * Enables support for client callbacks; defaults to false.
       */
      clientCallback = parseBooleanProperty(clientCallback, "com.ibm.CORBA.enableClientCallbacks", sourcedProps, "parseProperties:2119");
      // default this property to false
      useLocateRequest = parseBooleanProperty(useLocateRequest, "com.ibm.CORBA.enableLocateRequest", sourcedProps, "parseProperties:2123");
      // default this to false. interceptors will be invoked for all ORB-type invocations
      noLocalInterceptors = parseBooleanProperty(noLocalInterceptors, "com.ibm.CORBA.NoLocalInterceptors", sourcedProps, "parseProperties:2127");
      // overlay the size of the buffer to be used for GIOP messages
      bufferSize = intParser.boundedValueOf(sourcedProps, "com.ibm.CORBA.BufferSize",
                                      24, Integer.MAX_VALUE,
                                      bufferSize, "bytes", "parseProperties:2131", false);
       /*
        * The fragment size must be a multiple of 8 bytes;
        * 0 disables fragmentation.
        */
      if ("0".equals(sourcedProps.getProperty("com.ibm.CORBA.FragmentSize")))
      {
        fragmentSize = 0; // special value for no fragmentation
      }
      else
      {
       fragmentSize = intParser.
                         boundedMultipleValueOf(sourcedProps,
                                                "com.ibm.CORBA.FragmentSize",
                                                64, Integer.MAX_VALUE,
                                                fragmentSize, 8,
                                                "bytes", "parseProperties:2140",
                                                false);
      }
      // get maximum size of the fragment buffer pool
      outputBufferListSize = intParser.valueOf(sourcedProps,
                                               "com.ibm.CORBA.MaxBufferPoolSize",
                                               outputBufferListSize,
                                               "parseProperties:2146");
      /*
       * Requires that the value be a multiple of 8 bytes.
       */
      largeDataBufferSize = intParser.
                               boundedMultipleValueOf(sourcedProps,
                                                      "com.ibm.CORBA.LargeDataBufferSize",
                                                      CDRWriter.getDefaultBufferSize(),
                                                      Integer.MAX_VALUE,
                                                      largeDataBufferSize, 8,
                                                      "bytes", "parseProperties:2153",
                                                      false);
      // Set the maximum number of large data buffers that can be in the pool.
      outputLargeDataBufferListSize = intParser.boundedValueOf(sourcedProps,
                                                    "com.ibm.CORBA.MaxLargeDataBufferPoolSize",
                                                    1, Integer.MAX_VALUE,
                                                    outputLargeDataBufferListSize,
                                                    "parseProperties:2158", true);
      // Client side retries property
      requestRetriesCount = intParser.boundedValueOf(sourcedProps,
                               "com.ibm.CORBA.requestRetriesCount",
                               1, MAX_RETRY_COUNT,
                               requestRetriesCount, "parseProperties:2163", false);
      // Delay between two client side retries
      requestRetriesDelay = intParser.boundedValueOf(sourcedProps,
                               "com.ibm.CORBA.requestRetriesDelay",
                               0, MAX_RETRY_DELAY,
                               requestRetriesDelay, "ms", "parseProperties:2168", false);
      // Client side timeout property for request
      requestTimeout = intParser.boundedValueOf(sourcedProps, "com.ibm.CORBA.RequestTimeout",
                                          0, MAX_REQUEST_TIMEOUT,
                                          requestTimeout, "s", "parseProperties:2173", false);

      locateRequestTimeout = intParser.boundedValueOf(sourcedProps,
                                          "com.ibm.CORBA.LocateRequestTimeout",
                                          0, MAX_LOCATE_REQUEST_TIMEOUT,
                                          locateRequestTimeout, "s", "parseProperties:2179", false);

      // Client side timeout property for fragments
      fragmentTimeout = intParser.boundedValueOf(sourcedProps, "com.ibm.CORBA.FragmentTimeout",
                                          0, MAX_FRAGMENT_TIMEOUT,
                                          fragmentTimeout, "s", "parseProperties:2185", false);
      // Client side timeout for establishing a connection to the server.
      connectTimeout = intParser.boundedValueOf(sourcedProps, "com.ibm.CORBA.ConnectTimeout",
                                          0, MAX_CONNECT_TIMEOUT,
                                          connectTimeout, "s", "parseProperties:2190", false);
      /*
       * The ServerId property is only read outside of applets.
       */
      if (!isRunningInApplet) {
         serverId = intParser.boundedValueOf(sourcedProps, "org.omg.CORBA.ORBServerId",
                                       -1, Integer.MAX_VALUE,
                                       serverId, "parseProperties:2197", true);
      }

      connectionMultiplicity = intParser.
                  boundedValueOf(sourcedProps,
                                 "com.ibm.CORBA.ConnectionMultiplicity",
                                  1, Integer.MAX_VALUE,
                                  connectionMultiplicity, "parseProperties:2203", true);
      // this sets the max size of the connection table on server side
      highWaterMark = intParser.boundedValueOf(sourcedProps,
                               "com.ibm.CORBA.MaxOpenConnections",
                               MIN_HIGH_WATER_MARK, Integer.MAX_VALUE,
                               highWaterMark, "parseProperties:2209", false);
      // this sets the minimum size of the connection table on server side
      lowWaterMark = intParser.boundedValueOf(sourcedProps,
                              "com.ibm.CORBA.MinOpenConnections",
                              0, highWaterMark,
                              lowWaterMark, "parseProperties:2215", false);
      parseServerSocketQueueDepth(sourcedProps, intParser);
      // Overrides the GIOP Request_header key_addr addressing type.
      addressingDisposition = (short)intParser.
                                 boundedValueOf(sourcedProps,
                                                "com.ibm.CORBA.GIOPAddressingDisposition",
                                                0, 2,
                                                addressingDisposition, "parseProperties:2222", true);
      // only create codeBase IORs if true
      cbSupported = parseBooleanProperty(cbSupported, "com.ibm.CORBA.SendingContextRunTimeSupported", sourcedProps, "parseProperties:2227");
      // determines whether stub generation should be performed dynamically or whether to use precompiled stubs
      String [] proxyStubVals = { "false", "true", "always" };
      // Index 0 "false" gives no proxy stubs, 1 "true" gives useProxyStubs, and 2 "always" also
      // gives forceProxyStubs.
      proxyStubs = parseStringPropertyIndex(sourcedProps, "com.ibm.CORBA.DynamicStubs", proxyStubVals, 0, false, "parseProperties:2232");
      // thread pool size settings
      parseThreadPoolSettings(sourcedProps, intParser);
      // thread pool time out property
      tpTimeOut = intParser.boundedValueOf(sourcedProps,
                               "com.ibm.CORBA.ThreadPool.InactivityTimeout",
                               -1, Integer.MAX_VALUE,
                               tpTimeOut, "ms", "parseProperties:2242", false);

      String [] alwaysSendConnectionContextsStrArray = {"once", "always"};
      int index = parseStringPropertyIndex(sourcedProps,
                        "com.ibm.CORBA.SendConnectionContexts",
                        alwaysSendConnectionContextsStrArray, 0, false, "parseProperties:2247");
      // will be set to "once" if the property was not set, or if 'once' was set, otherwise 'always'
      alwaysSendConnectionContexts = (1 == index);

      alwaysUseOMG4796 = parseBooleanProperty(alwaysUseOMG4796, "com.ibm.CORBA.AlwaysUseOMG4796", sourcedProps, "parseProperties:2251");
      useOMG5689 = parseBooleanProperty(useOMG5689,"com.ibm.CORBA.UseOMG5689", sourcedProps, "parseProperties:2255");

      /*
       * The mode may still be decided by plugin initialization.
       */
      parseTransportMode (sourcedProps);

      socketWriteTimeout = intParser.boundedValueOf(sourcedProps,
                               "com.ibm.CORBA.SocketWriteTimeout",
                               0, MAX_TIMEOUT,
                               socketWriteTimeout, "s", "parseProperties:2263", false);
      // In CFW mode the timeout is dropped to 0. In pluggable mode a daemon Timer is created for
      // it; with the default mode no timer is created.
      if (socketWriteTimeout > 0) {
         if (transportPolicy.getMode() == TransportPolicy.CFW) {
            Trc.ffdc("Disregarding SocketWriteTimeout value because ChannelFramework is used ", CLASS, "parseProperties");
            socketWriteTimeout = 0;
         } else if (transportPolicy.getMode() == TransportPolicy.PLUGGABLE) {
            timer = new Timer("ORB SocketWriteTimeOut Timer", true);
         }
      }

      // whether or not to enable interrupting of a blocked client
      allowUserInterrupt = parseBooleanProperty(allowUserInterrupt, "com.ibm.CORBA.AllowUserInterrupt", sourcedProps, "parseProperties:2277");

      // enable GIOP 1.0 wchar support
      boolean enableWChars = parseBooleanProperty(false, "com.ibm.CORBA.DisableOMG3681", sourcedProps, "parseProperties:2280");

      if (enableWChars)
      {
        enableWCharReceive = true;
        enableWCharSend = true;
      }
      
      orbId = parseStringProperty(sourcedProps,"org.omg.CORBA.ORBId", null, "parseProperties:2286");
    parseListenEndpoints(sourcedProps);
    
    noProprietaryActivation = parseBooleanProperty(noProprietaryActivation, "org.omg.CORBA.ORBNoProprietaryActivation", sourcedProps, "parseProperties:2292");

      // whether or not the Harmony class library is used
      useHarmonyClassLibrary = parseBooleanProperty(useHarmonyClassLibrary, "com.ibm.CORBA.UseHarmonyClassLibrary", sourcedProps, "parseProperties:2296");

      // register as dynamic so it is not reported as unparsed
      sourcedProps.setDynamicProperty("com.ibm.CORBA.CommTrace");

      interop.readProperties();

      traceUnparsedProperties(sourcedProps);
    }

   private SourcedProperties toSourcedProperties(Properties initProps) {
      if(initProps instanceof SourcedProperties) {
         return (SourcedProperties)initProps;
      } else {
         return new SourcedProperties(initProps, "[unknown]");
      }
   }

   /**
    * Traces a message for any ORB initialization properties that were not either
    * passed explicitly to parseProperties() or marked as dynamic.
    */
   private void traceUnparsedProperties(SourcedProperties sourcedProps){
      for(Iterator it = sourcedProps.getUnusedProperties().iterator(); it.hasNext();){
         String prop = (String)it.next();
         Trc.info("The following property was not parsed during ORB init: ", prop,  CLASS,"traceUnusedProperties:2338");
      }
   }


    // property name constants
    private final String debugPropName = "com.ibm.CORBA.Debug";
    private final String outputPropName = "com.ibm.CORBA.Debug.Output";
   private final String hpvPropName = "com.ibm.CORBA.HidePropertyValues";

    private String parseDebugProperties(SourcedProperties p) {
        // When tracing is already on from an earlier ORB, the debug and output settings are left
        // as they are.
        if (Trc.enabled()) {
            // don't override a previously configured ORB
            debug = true;
            return "true (already enabled by an earlier ORB)";
        }
        else {
           String debugValue = Boolean.toString(debug);

           // "trace" turns on only the trace logger and "message" only the message logger. Any
           // other value is read as a boolean, and true turns both on.
           switch(parseStringPropertyIndex(p, debugPropName, new String[] { "trace", "message" }, -1, true, "parseDebugProperties:2384")) {
           case 0:
              debugValue = "trace";
              debug = true;
              Trc.logger().setLogging(true);
              Trc.msgLogger().setLogging(false);
              break;
           case 1:
              debugValue = "message";
              debug = true;
              Trc.logger().setLogging(false);
              Trc.msgLogger().setLogging(true);
              break;
           default:
              debug = parseBooleanProperty(debug, debugPropName, p, "parseDebugProperties:2401");
              if (debug) {
                 debugValue = "true";
                 Trc.logger().setLogging(true);
                 Trc.msgLogger().setLogging(true);
              }
              break;
           }

	/*
	 * Logging settings
	 */
	String traceSetting = p.getProperty(outputPropName);

	if (traceSetting != null) {
	   Trc.logger().setLoggingOutput(traceSetting);
	   Trc.msgLogger().setLoggingOutput(traceSetting);
	}

	String hideProps = p.getProperty("com.ibm.CORBA.HidePropertyValues");

	if (hideProps != null) {
	   // The value is a comma-separated list of property names whose values are hidden in traces.
	   StringTokenizer props = new StringTokenizer(hideProps, ",");
	   while(props.hasMoreElements()) {
	      orbPropMgr.addHiddenProperty((String)props.nextElement());
	   }
	}

	return debugValue;
      }
    }

    private void traceDebugProperties(SourcedProperties p, String debugValue, String where) {
	/*
	 * Trace out the values of the debug related properties
	 */
       String debug = p.getProperty(debugPropName);
       String src = p.getSource(debugPropName);
       if(debug != null) {
          orbPropMgr.traceProperty(debugPropName, debugValue, src, where);
       }
       else{
          orbPropMgr.traceProperty(debugPropName, debugValue, where);
       }

       String output = p.getProperty(outputPropName);
       src = p.getSource(outputPropName);
       if(output != null) {
          orbPropMgr.traceProperty(outputPropName, output, src, where);
       }

       String hpv = p.getProperty(hpvPropName);
       src = p.getSource(hpvPropName);
       if(hpv != null) {
          orbPropMgr.traceProperty(hpvPropName, hpv, src, where);
       }
    }

   private synchronized static  void traceBufferedTrace() {
      Trc.begin(CLASS,"traceBufferedTrace:2471");

      if (traceBuffer != null) {
         /*
          * Trace the buffered output used during parse of the properties..
          */
         if ( Trc.enabled() ) {
            traceBuffer.traceTo(Trc.logger());
         }
         // The buffer is emptied and dropped even when tracing is off, so it is replayed at most
         // once per class.
         traceBuffer.clear();
         traceBuffer = null;
      }

      Trc.complete( CLASS,"traceBufferedTrace:2480");
   }

   private void parseServerSocketQueueDepth(SourcedProperties p, BuiltinPropertyManager.IntParser intParser) {
     queueDepth = intParser.valueOf(p, "com.ibm.CORBA.ServerSocketQueueDepth",
                                    queueDepth, "parseServerSocketQueueDepth:2497");

      // a non-zero depth must be at least the minimum
      if ((queueDepth != 0) &&
          (queueDepth < MIN_SOCKET_QUEUE_DEPTH)) {
          queueDepth = intParser.boundedValueOf(p, "com.ibm.CORBA.ServerSocketQueueDepth",
                                          MIN_SOCKET_QUEUE_DEPTH, Integer.MAX_VALUE,
                                          queueDepth, "parseServerSocketQueueDepth:2503", false);
      }
   }

   public boolean getServerKeepAlive() {
      final String method = "getServerKeepAlive";
      if(Trc.enabled()){
         Trc.info("ORB.getServerKeepAlive call stack: ",
                   Trc.stack("ORB.getServerKeepAlive"),  CLASS,method+":2514");
      }
      return serverKeepAlive;
   }


   private void parseThreadPoolSettings(SourcedProperties p, BuiltinPropertyManager.IntParser intParser){
      tpIsGrowable = parseBooleanProperty(tpIsGrowable, "com.ibm.CORBA.ThreadPool.IsGrowable", p, "parseThreadPoolSettings:2534");

      int savedTPMaxSize = tpMaxSize;
      tpMaxSize = intParser.boundedValueOf(p, "com.ibm.CORBA.ThreadPool.MaximumSize",
                                    0, Integer.MAX_VALUE,
				      tpMaxSize, "parseThreadPoolSettings:2540", true);
      tpMinSize = intParser.boundedValueOf(p, "com.ibm.CORBA.ThreadPool.MinimumSize",
                                    0, Integer.MAX_VALUE,
				      tpMinSize, "parseThreadPoolSettings:2546", true);
      // Zero maximum is allowed only for a growable pool; otherwise the earlier value is restored.
      // The minimum is then clamped down to the maximum, e.g. min 20 and max 10 gives min 10.
      if((tpMaxSize == 0) && (!tpIsGrowable)){
         tpMaxSize = savedTPMaxSize;
         Trc.ffdc("com.ibm.CORBA.ThreadPool.MaximumSize cannot be zero when com.ibm.CORBA.ThreadPool.IsGrowable"+
                  "is false. Property set to default ("+savedTPMaxSize+").", CLASS,"parseThreadPoolSettings:2552");
      }
      if(tpMinSize > tpMaxSize){
         int saveSize = tpMinSize;
         tpMinSize = tpMaxSize;
         Trc.ffdc("com.ibm.CORBA.ThreadPool.MinimumSize cannot be "+saveSize+" as this is larger than "+
                  "com.ibm.CORBA.ThreadPool.MaximumSize. Property set to maximum ("+tpMaxSize+").",
                   CLASS,"parseThreadPoolSettings:2560");
      }
   }

   /**
    * Check the property setting for a user specified ORBWCharDefault
    * (UCS2 or UTF16) and set the ORB wchar variables.
    */
   private void parseORBWCharDefault(SourcedProperties p) {
      String prop = p.getProperty("com.ibm.CORBA.ORBWCharDefault");
      String src = p.getSource("com.ibm.CORBA.ORBWCharDefault");
      if(prop != null) {
         if (prop.equalsIgnoreCase("UCS2")) {
            wcharDefault = 65792;
            wcharEncoding = 65792;
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault",
                                     prop,
                                     "UCS2 (Unicode)",
                                     src,
                                     "parseORBWCharDefault:2579",
                                     "0x"+Integer.toHexString(wcharDefault));
         } else if (prop.equalsIgnoreCase("UTF16")) {
            wcharDefault = 65801;
            wcharEncoding = 65801;
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault",
                                     prop,
                                     "UTF16",
                                     src,
                                     "parseORBWCharDefault:2584",
                                     "0x"+Integer.toHexString(wcharDefault));
         }
      }
    }

   /**
    * Map a user specified ORB char encoding to its OSF registry value.
    * Unknown encodings and the UCS2 and UTF16 wide encodings are
    * rejected and UTF8 is used instead.
    */
   private void parseORBCharEncoding(SourcedProperties p) {

      String crs = p.getProperty("com.ibm.CORBA.ORBCharEncoding");
      String src = p.getSource("com.ibm.CORBA.ORBCharEncoding");
      if(crs != null) {
         charEncoding = CodeSetMapping.mapFromJavaEncoding(crs);
	
         // 0 means the name is unknown, and the two wide codesets cannot serve as the char
         // encoding; all three fall back to UTF-8.
         if ((charEncoding != 0) &&
             (charEncoding != 65792) &&
             (charEncoding != 65801)) {
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", crs, src, "parseORBCharEncoding:2611");
         } else {
            // Here incorrect property specified so use UTF8 by default
            // But no error is thrown.
            charEncoding = 83951617;
            String msg = "Unrecognized ORBCharEncoding specified";
            orbPropMgr.tracePropertyError("com.ibm.CORBA.ORBCharEncoding",crs,"UTF8",src,"parseORBCharEncoding:2607",msg);
         }
      } else {
         String setEncoding = CodeSetMapping.mapToJavaEncoding(charEncoding);
         orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", setEncoding, "parseORBCharEncoding:2616");
      }
   }

   /**
    * Method that sets the URL used to access the initial references,
    * unless this is a SINO client.
    */
   private void parseInitialReferencesURL(SourcedProperties p) {
     String url = p.getProperty("com.ibm.CORBA.InitialReferencesURL");
     String src = p.getSource("com.ibm.CORBA.InitialReferencesURL");

     if (url != null) {
         // A SINO client ignores the URL property and only logs the conflict.
         if (isSINOClient()) {
           /*
            * For a SINO client, the property specifying the URL to bootstrap
            * naming in the InitialReferencesURL should be ignored. A
            * message to that effect must be logged.
            */
            String msg = "not compatible with com.ibm.CORBA.SINOClient=true";
            orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL",
                                          url, "", src, "parseInitialReferencesURL:2635", msg);
         } else {
             try {
                URL useUrl = new URL(url);
                initialReferenceClient.setServicesURL(useUrl);
                orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL",
                                         url, useUrl.toString(), src, "parseInitialReferencesURL:2643");
            } catch (IOException e) {
                orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", url, "n/a", src, "parseInitialReferencesURL:2646", "exception - see below");
                Trc.ffdc(e,  CLASS,"parseInitialReferencesURL:2647");
            }
         }
     }
   }

   private void parseTransportMode(SourcedProperties p) {
      String transportModeProp = p.getProperty("com.ibm.CORBA.TransportMode");
      String src = p.getSource("com.ibm.CORBA.TransportMode");

      if (transportModeProp != null) {
         if ( transportModeProp.equals (TransportPolicy.CFW.toString()) )
         {
            transportPolicy.setMode (TransportPolicy.CFW);
            orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", transportModeProp, src, "parseTransportMode:2668");
         }
         else if ( transportModeProp.equals (TransportPolicy.PLUGGABLE.toString()) )
         {
            transportPolicy.setMode (TransportPolicy.PLUGGABLE);
            orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", transportModeProp, src, "parseTransportMode:2672");
         }
         else
         {
           // We'll look for a Transport plugin instance to determine the mode.
           Trc.ffdc("Invalid value (" + transportModeProp + ") given for " +
                    "com.ibm.CORBA.TransportMode - will try to determine " +
                    "mode from plugin initialization.",  CLASS,"parseTransportMode:2677");
         }
      } else {
         // We'll look for a Transport plugin instance to determine the mode.
         String defaultMode = TransportPolicy.DEFAULT.toString() + " (subject to plugin initialization)";
         orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", defaultMode, "parseTransportMode:2682");
      }
   }

  /**
    * Get the host for this server from a property lookup.
    * If not set, the address of the local host is used.
    */
   private void parseLocalHost(SourcedProperties p) {
      String host = p.getProperty("com.ibm.CORBA.LocalHost");
      String src = p.getSource("com.ibm.CORBA.LocalHost");

      if (host != null) {
         ORBServerHost = host;
         usingDefaultLocalHost = false;
         orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", host, ORBServerHost, src, "parseLocalHost:2701");
      } else {
         ORBServerHost = defaultLocalHost();
         orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", ORBServerHost, "parseLocalHost:2706");
      }
    }

    /**
     * Set the listener port from a property lookup.
     * If not set or not a number, the port is system assigned.
     */
   private void parseListenerPort(SourcedProperties p) {

        // An unparseable port is reported and the port stays system assigned;
        // usingDefaultListenerPort stays true.
        String systemAssigned = "system assigned";
        String port = p.getProperty("com.ibm.CORBA.ListenerPort");
        String src = p.getSource("com.ibm.CORBA.ListenerPort");
        if(port != null) {
           try {
              ORBServerPort = Integer.parseInt(port);

              usingDefaultListenerPort = false;
              orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", port, Integer.toString(ORBServerPort), src, "parseListenerPort:2727");
           }
           catch (NumberFormatException ex) {
              orbPropMgr.tracePropertyError("com.ibm.CORBA.ListenerPort", port, systemAssigned, src, "parseListenerPort:2730", "exception - see below");
              Trc.ffdc(ex,  CLASS,"parseListenerPort:2731");
           }
        } else {
            orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", systemAssigned, "parseListenerPort:2734");
        }
    }

    private void parseListenEndpoints(SourcedProperties p) {

      String LocalEndpoint = p.getProperty("org.omg.CORBA.ORBListenEndpoints");
      String src = p.getSource("org.omg.CORBA.ORBListenEndpoints");
      if(LocalEndpoint != null) {

         // Only the first endpoint is used. Its host and port, when present, override LocalHost
         // and ListenerPort; a BAD_PARAM while parsing leaves both unchanged.
         String[] endpointList= LocalEndpoint.split(",");
         if(endpointList.length > 1){
            Trc.ffdc("org.omg.CORBA.ORBListenEndpoints currently only uses the first specified endpoint."+
                       " All other endpoints will be discarded.", CLASS,"parseListenEndpoints2755");
         }

         // Only the first endpoint in the list is used; its host and
         // port override the LocalHost and ListenerPort settings.

         try{
            IIOPAddrImpl addr = new IIOPAddrImpl(endpointList[0]);

            String hostStr = addr.getHost();
            if ((hostStr != null) && (!hostStr.equals(""))) {
               ORBServerHost = hostStr;
               if (!usingDefaultLocalHost) {
                  Trc.ffdc("com.ibm.CORBA.LocalHost was specified as was"+
                                 " the host part of org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined property"+
                                 " overrides the former, so localhost will be set to "+ORBServerHost+"\".", CLASS,"parseListenEndpoints:2766");
               } else {
                  usingDefaultLocalHost = false;
               }
            }

            if (!addr.usingDefaultPort()) {

               ORBServerPort = addr.getPort();;

               if (!usingDefaultListenerPort) {
                  Trc.ffdc("com.ibm.CORBA.ListenerPort was specified as was"+
                                 " the port in org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined property"+
                                 " overrides the former, so the listener port will be set to "+ORBServerPort+"\".", CLASS,"parseListenEndpoints:2776");
               } else {
                  usingDefaultListenerPort = false;
               }
            }

         }catch (BAD_PARAM ex) {
            Trc.ffdc(ex, CLASS,"parseListenEndpoints:2783");
         }

         orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints",
                 LocalEndpoint,
                 ORBServerHost+":"+ORBServerPort,
                 src,
                 "parseListenEndpoints:2786",
                "ORBServerHost="+ORBServerHost+", ORBServerPort="+ORBServerPort);

      }else {
         orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints",
                                  "Host = "+ORBServerHost+
                                  ", Port = system assigned", "parseListenEndpoints:2792");
      }
   }

    private void traceCharEncoding()
    {
        // Get the Java name for the ORB char encodings.
        // Trace it and the OSF Encoding value for it.
        // Note the value is put in parenthesis.
        String st_Localcode = CodeSetMapping.mapToJavaEncoding(charEncoding);

        Trc.warn("ORB Native Codeset (char) = ", st_Localcode,
                  " (", Trc.hex(charEncoding), ")",  CLASS,"traceCharEncoding:2807");

        st_Localcode = CodeSetMapping.mapToJavaEncoding(wcharEncoding);

        Trc.warn("ORB Native Codeset (wchar) = ", st_Localcode,
                  " (", Trc.hex(wcharEncoding), ")",  CLASS,"traceCharEncoding:2810");
    }

    /**
     * The empty alternative between "true" and "yes" lets an empty value match as true.
     */
    private final String trueValues = "(?i)(true||yes|on|enable|enabled)";
    private final String falseValues = "(?i)(false|no|off|disable|disabled)";

    /**
     * Convenience function for parsing properties that can be true or false.
     * Note that the default values is passed in.
     */
    private boolean parseBooleanProperty(boolean dflt, String name, SourcedProperties p, String where) {
      String value = p.getProperty(name);
      String src = p.getSource(name);
      boolean ret = dflt;
      if(value != null) {
         // Matching is case-insensitive and covers the whole value; anything unmatched keeps the
         // default and is reported.
         if(value.matches(trueValues)) {
            ret = true;
            orbPropMgr.traceProperty(name, value, String.valueOf(ret), src, where);
         }
         else if(value.matches(falseValues)) {
            ret = false;
            orbPropMgr.traceProperty(name, value, String.valueOf(ret), src, where);
         }
         else {
            orbPropMgr.tracePropertyError(name, value,
                                          String.valueOf(ret), src, where,
                                          "value could not be identified as a boolean");
         }
      }
      else{
         orbPropMgr.traceProperty(name, String.valueOf(ret), where);
      }
      return ret;
   }

    String parseStringProperty(SourcedProperties p, String name, String dflt, String where) {
      String value = p.getProperty(name);
      String src = p.getSource(name);
      if(value != null){
         orbPropMgr.traceProperty(name, value, src, where);
      }
      else{
         value = dflt;
         orbPropMgr.traceProperty(name, dflt, where);
      }
      return value;
   }

   /** Convenience function for parsing parameters for a range of options from a list of values.
    *  The returned value is the index of the value in the array of possible choices, or the
    *  default if the value is not among them. If 'required' is false, a value that is not
    *  among the choices is traced as a property error.
    */
   int parseStringPropertyIndex(SourcedProperties p, String name, String[] values, int dflt, boolean required, String where) {
      assert(values != null && values.length > 0);

      String value = p.getProperty(name);
      String src = p.getSource(name);
      String dfltString = "(default)";
      // Only defaults greater than 0 get a name in the trace; a default of 0 or -1 is shown as
      // "(default)" and is not traced when the property is absent.
      if(dflt > 0 && dflt < values.length) {
         dfltString = values[dflt];
      }
      if(value != null){
         for(int i = 0; i < values.length; i++){
            if(values[i].equalsIgnoreCase(value)){
              orbPropMgr.traceProperty(name, value, src, where);
              return i;
            }
         }
         // With required true, an unrecognized value returns the default without an error trace;
         // parseDebugProperties relies on this to fall back to boolean parsing.
         if(!required){
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < values.length; i++){
               if(i != 0){
                  sb.append(" | ");
               }
               sb.append(values[i]);
            }
            String msg = "property should be one of: "+sb.toString();
            orbPropMgr.tracePropertyError(name, value, dfltString, src, where, msg);
         }
      } else if(!"(default)".equals(dfltString)) {
         orbPropMgr.traceProperty(name, dfltString, where);
      }
      return dflt;
   }

    /************************* Multiple Run-Time Method Support ****************************/

   protected String getORBInitialHost(){
      return ORBInitialHost;
   }

   protected int getORBInitialPort(){
      return ORBInitialPort;
   }

    /**
     * Method to return the ORB Ascii character value.
     *
     * @return int
     */
   public int getCharEncoding() {
      return charEncoding;
   }

   public int getWCharEncoding() {
       return wcharEncoding;
   }

   public int getWCharDefault() {
       return wcharDefault;
   }

    /**
     * Method to return the server host name.
     *
     * @return String
     */
   public String getORBServerHost() {
      return ORBServerHost;
   }

   /**
    * Method to return the Properties buffer size.
    *
    * @return int
    */
   protected int getBufferSize() {
      return bufferSize;
   }

   public boolean getClientCallback() {
      return clientCallback;
   }

   /**
    * Method to return the fragment size.
    *
    * @return int - fragment size
    */
   protected int getFragmentSize() {
      return fragmentSize;
   }

   /**
    * internal buffer manager interface.
    * @return BufferPool
    */
   public BufferPool getBufferPool(){
      return bufferPool;
   }

   public BufferPool getLargeDataBufferPool(){
      return largeDataBufferPool;
   }

   public int getLargeDataBufferSize(){
      return largeDataBufferSize;
   }

   /**
    * Method to return the Properties queue depth.
    *
    * @return int
    */
   protected int getSocketQueueDepth() {
      return queueDepth;
   }

   /**
    * method to determine if this ORB should use proxy stubs.
    * @return boolean
    */
   public boolean useProxyStubs(){
      return (proxyStubs > 0);
   }

   public boolean forceProxyStubs(){
      return (proxyStubs > 1);
   }
   /**
    * method to determine if this ORB should use the bug 4796 fix for sending oneways
    * @return boolean
    */
   protected boolean getAlwaysUseOMG4796() {
      return alwaysUseOMG4796;
   }

   public boolean getUseOMG5689(){
      return useOMG5689;
   }

   /**
    * Method to return the colocated threadpool for the ORB.
    *
    * @return com.ibm.CORBA.iiop.ThreadPool
    */
   public com.ibm.CORBA.iiop.ThreadPool getColocatedThreadPool() {
      return getThreadPool();
   }

    protected boolean getAllowUserInterrupt() {
       return allowUserInterrupt;
    }

    /**
     * @return whether the Harmony class library is used
     */
    public boolean getUseHarmonyClassLibrary() {
    	return useHarmonyClassLibrary;
    }

   /**
    * Method getAppletHost.
    *
    * @return String
    */
   protected String getAppletHost() {
      return appletHost;
   }

   /**
    * Method to return the code base url of the applet.
    *
    * @return java.net.URL
    */
   protected URL getAppletCodeBase() {
      return appletCodeBase;
   }


    /**
     * create_output_stream method creates an empty output stream.
     *
     * @return OutputStream an empty output stream
     */
   public OutputStream create_output_stream()
   {
      checkState();
      return newOutputStream();
   }

    /**
      * Creates a new OutputStream for activating COLOCATED method calls.
      * <p>
      * @param observer - Observer to hook writes over fragment boundaries
      * @param ctx - ClassLoader to use with writeValue() and writeAbstractInterface()
      * <p>
      *
      */
    public org.omg.CORBA_2_3.portable.OutputStream
               create_colocated_outputstream(com.ibm.rmi.iiop.FragmentObserver observer, ClassLoader ctx)
    {
        checkState();
        return newOutputStream(observer, ctx);
    }



   /**
    * Return the packed ORB major and minor partner version.
    *
    * @return int - partner version ID
    */
   public int getPartnerVersion() {
       return PartnerVersionUtil.pack(PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
   }


    public short getPartnerExtended() {
      // The flags are computed once and cached; -1 marks the value as not yet computed. Bits: 0x1
      // cached contexts, 0x2 CFW, 0x4 client callbacks, 0x1000 Harmony.
      if (extendedVersionId == -1) {
         extendedVersionId = 0; // just init to none set

         // Because it is cached, a change in transport mode after the first call is not reflected.
         if (requestContextsAreCached()) {
            extendedVersionId |= 1; // turn on 0x1 bit for cached contexts
         }

         if (useCFW()) {
           extendedVersionId |= 2; //turn on 0x2 bit for channel frame work
         }
         if(getUseHarmonyClassLibrary()) {
            extendedVersionId |= 0x1000; //turn on 0x1000 bit for Harmony Class Library
         }
         if (clientCallback) {
            extendedVersionId |= 4;
         }
      }
      return extendedVersionId;
    }

    /**
     * Indicates whether this ORB caches request contexts; ORBs whose
     * class names start with com.ibm.cics do not.
     */
    protected boolean requestContextsAreCached() {
        if (getClass().getName().startsWith("com.ibm.cics"))
        {
            return false;
        }
          return true;
    }

    /**
     * getPartnerServiceCtx method obtains the service context carrying the
     * partner version ID of this ORB.
     *
     * @return the service context, created on first use
     */
    protected ServiceContext getPartnerServiceCtx()
    {
      if (partnerVersionCtx == null) {
         // create this lazily
         CDROutputStream out = newOutputStream();
         out.putEndian();
         out.write_ushort( getPartnerExtended() );
         out.write_ulong( getPartnerVersion() );

         partnerVersionCtx =
            new com.ibm.rmi.ServiceContext(1229081874,
                                           out.toByteArray());

         out.releaseBuffer();
      }

      return partnerVersionCtx;
    }

    /**
     * getCodeSetComponentInfo method obtains the native codeset component
     * of this ORB, created on first use.
     *
     * @return CodeSetComponentInfo
     */
    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
       if (nativeCodeset == null) {
          nativeCodeset =
             new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(), getWCharEncoding());
       }
       return nativeCodeset;
    }

    /**
     * Method to return the startup arguments (if any).
     *
     * @return String[]
     */
   protected String[] getArguments() {
      return arguments;
   }

    /**
      * get_current method returns the CORBA current object.
      *
      * @return Current
      */
    public Current get_current() {
       throw new NO_IMPLEMENT("get_current() not implemented", 1229125922,
                              CompletionStatus.COMPLETED_NO);
    }

    /**
     * Method to return the number of retries on the client side.
     *
     * @return int
     */
    public int getRequestRetriesCount()
    {
        return requestRetriesCount;
    }

    /**
     * Method to return the delay between retries on the client side.
     *
     * @return int
     */
    public int getRequestRetriesDelay()
    {
        return requestRetriesDelay;
    }

    /**
     * Method to return the client side timeout in milliseconds for request.
     *
     * @return int
     */
    public int getRequestTimeout()
    {
        // Seconds are converted to milliseconds. MAX_REQUEST_TIMEOUT keeps the product within int
        // range; for example 2147483 becomes 2147483000.
        return requestTimeout * 1000;
    }

    /**
     * Method to return the client side timeout in milliseconds for
     * locate request.
     *
     * @return int
     */
    public int getLocateRequestTimeout()
    {
        return locateRequestTimeout * 1000;
    }

    /**
     * Method to return the client side timeout in milliseconds for fragments.
     *
     * @return int
     */
    public int getFragmentTimeout()
    {
        return fragmentTimeout * 1000;
    }

    /**
     * Method to return the client side timeout in milliseconds for establishing
     * a connection.
     *
     * @return int
     */
    public int getConnectTimeout()
    {
        return connectTimeout * 1000;
    }

    /**
     * Method to return a boolean indicating whether to use GIOP
     * LocateRequests.
     *
     * @return boolean
     */
    public boolean getLocateRequest()
    {
        return useLocateRequest;
    }

    /**
     * method to determine if this ORB should send local invocations to the interceptLocal slot
     * @return boolean
     */
    public boolean noLocalInterceptors(){
       return noLocalInterceptors;
    }

    /**
     * Method to return true if we have disabled the streaming of pass by
     * value objects by making local copies of them.  False if the default
     * behaviour applies.
     *
     */
    public boolean noLocalCopies()
    {
       return noLocalCopies;
    }

    /**
     * method to determine if this ORB should use the CORBA 3.0 CodeBase mechanism.
     * @return boolean
     */
    public boolean getCbSupported(){
       return cbSupported;
    }

   public boolean getCodebaseURLEnabled() {
      return codebaseURLEnabled;
   }

    public boolean alwaysSendConnectionContexts(){
       return alwaysSendConnectionContexts;
    }

    public int getConnectionMultiplicity() {
       return connectionMultiplicity;
    }

    /**
     * Method to return the highWaterMark.  This will determine the maximum number of
     * connections in the TCPConnectionTable.
     *
     * @return int
     */
    public int getHighWaterMark()
    {
        return highWaterMark;
    }

    /**
     * Method to return the lowWaterMark.  The lowWaterMark must be lower than the
     * highWaterMark and is used to start cleanup procedures to reduce the size of
     * the TCPConnectionTable.
     *
     * @return int
     */
    public int getLowWaterMark()
    {
        return lowWaterMark;
    }

    public short getAddressingDisposition() {
      return addressingDisposition;
    }

    public void setAddressingDisposition(short ad) {
      addressingDisposition = ad;
    }

    /**
     * Method that determines whether or not this is a SINO client
     *
     */
    public boolean isSINOClient(){
       return isSINOClient;
    }


   /*
    * Whether GIOP 1.0 wchar data may be sent.
    */
    public boolean allowSendingGiop10Wchars()
    {
      return enableWCharSend;
    }

   /*
    * Whether GIOP 1.0 wchar data may be received.
    */
    public boolean allowReceivingGiop10Wchars()
    {
      return enableWCharReceive;
    }

   /**
    * Method to return the maximum GIOP minor value for GIOP versions supported by this ORB.
    *
    * @return byte 1 or 2
    */
    public byte getMaxGIOPMinor(){
       return maxGIOPMinor;
    }

    /**
     * Method to return the Maximum thread pool size
     */
    public int getThreadPoolMaxSize() {
       return tpMaxSize;
    }

    /**
     * Method to return the Minimum thread pool size
     */
    public int getThreadPoolMinSize() {
       return tpMinSize;
    }

    /**
     * Method to return the thread pool timeout in ms
     */
    public long getThreadPoolTimeOut() {
       return tpTimeOut;
   }

    /**
    * Method to return the whether the thread pool is growable
    */
    public boolean getThreadPoolIsGrowable() {
       return tpIsGrowable;
    }

    /************************* OMG methods *********************************/
    /**
      * create_list method creates an empty NVList
      *
      * @param count estimated number of elements in the list
      *
      * @return NVList the NVList
      */
    public NVList create_list(int count)
    {
       checkState();
       return new NVListImpl(this, count);
    }

    /**
      * create_operation_list is not implemented.
      *
      * @param oper the description of the operation for which to create an
      * NVList
      *
      * @return NVList the NVList
      */
    public NVList create_operation_list(org.omg.CORBA.Object oper) {
        throw new NO_IMPLEMENT("create_operation_list() not implemented", 1229125924,
                               CompletionStatus.COMPLETED_NO);
    }


    /**
      * create_named_value method creates a NamedValue. NamedValue objects
      * may be included in NVList objects
      *
      * @param s the name of the NamedValue
      * @param any the Any value of the NamedValue
      * @param flags the argument mode flags for the NamedValue
      *
      * @return NamedValue the NamedValue
      */
    public NamedValue create_named_value(String s, Any any, int flags)
    {
       checkState();
       return new NamedValueImpl(this, s, any, flags);
    }

    /**
      * create_exception_list method creates an ExceptionList
      *
      * @return ExceptionList the ExceptionList
      */
    public ExceptionList create_exception_list()
    {
       checkState();
       return new ExceptionListImpl();
    }

    /**
      * create_context_list method creates a ContextList, which is used in
      * context list manipulation.
      *
      * @return ContextList the ContextList
      */
    public ContextList create_context_list()
    {
       checkState();
       return new ContextListImpl(this);
    }

    /**
      * get_default_context is not implemented.
      *
      * @return Context the default Context
      */
    public Context get_default_context() {
        throw new NO_IMPLEMENT("get_default_context() not implemented", 1229125926,
                               CompletionStatus.COMPLETED_NO);
    }

    /**
      * create_environment method creates a Environment object.
      *
      * @return the new Environment object
      */
    public Environment create_environment()
    {
       checkState();
       return new EnvironmentImpl();
    }

    /**
      * send_multiple_requests_oneway method sends each request in
      * arrayRequest without receiving a response.
      *
      * @param arrayRequest array of Request objects to be sent to the
      * target object
      */
    public void send_multiple_requests_oneway(Request[] arrayRequest)
    {
        checkState();
        for (int i = 0; i < arrayRequest.length; i++) {
            arrayRequest[i].send_oneway();
        }
    }

      /**
        * send_multiple_requests_deferred method sends each request in
        * arrayRequest asynchronously, each on its own thread.
        * See deferred synchronous mode in the spec.
        *
        * @param arrayRequest array of Request objects to be sent to the
        * target object
        */
      public void send_multiple_requests_deferred(Request[] arrayRequest)
      {
         checkState();
         // Record the requests as outstanding
         for (int i = 0; i < arrayRequest.length; i++)
         {
            // Every request is recorded as outstanding before any thread starts, so a fast
            // response cannot reach get_next_response ahead of its own registration.
            _dynamicRequests.addElement(arrayRequest[i]);
         }

         for (int i = 0; i < arrayRequest.length; i++) {
            AsynchInvoke ai = new AsynchInvoke(this, (RequestImpl) arrayRequest[i], true);
            Thread invokeThread = new Thread(ai);
            invokeThread.start();
         }
      }

      /**
        * poll_next_response method returns true if a previously sent request
        * has received its response.
        *
        * @return boolean returns true if a previously sent request has
        * received its response
        */
      public boolean poll_next_response() {
         checkState();
         Enumeration e = _dynamicRequests.elements();
         while (e.hasMoreElements()) {
            Request temp = (Request) e.nextElement();
            if (temp.poll_response())
                return true;
            }
         return false;
         }

      /**
        * get_next_response method returns the next request for which a
        * response has been received, waiting for one if necessary.
        *
        * @return Request the next request for which a response has been
        * received
        *
        * @exception WrongTransaction Thrown when a deferred request
        * was sent in a different transaction from the one that would be in
        * effect at the time this method is invoked by get_next_response.
        */
      public Request get_next_response() throws org.omg.CORBA.WrongTransaction {
         checkState();
         while (true) {
            // The scan and the removal happen under the Vector lock, so two callers cannot claim
            // the same response.
            synchronized (_dynamicRequests) {
               Enumeration e = _dynamicRequests.elements();
               while (e.hasMoreElements()) {
                  Request temp = (Request) e.nextElement();
                  if (temp.poll_response()) {
                     temp.get_response();
                     _dynamicRequests.removeElement(temp);
                     return temp;
                  }
               }
            }

            // Wait until notifyResponse sets the flag, unless a response set it since the last
            // wait; interrupts are ignored. After waking, the outer loop rescans.
            synchronized (_svResponseReceived) {
               while (!_svResponseReceived.value()) {
                  try {
                     _svResponseReceived.wait();
                  }
                  catch (InterruptedException ie) {
                  }
               }
               _svResponseReceived.reset();
            }
         }
      }

      synchronized void notifyResponse() {
         synchronized (_svResponseReceived) {
            _svResponseReceived.set();
            _svResponseReceived.notify();
         }
      }

    /**************************** com.sun.CORBA.iiop specific methods *********************************/

    /*
     * Returns the IOR of an object reference, connecting the object
     * to this ORB first if it has no usable delegate.
     */
    public IOR objectToIOR(org.omg.CORBA.Object objRef) {

       Trc.begin1(objRef == null ? null : objRef.getClass().getName(),  CLASS,"objectToIOR:3589");

        // error the objRef is null

        if (objRef == null) {
            throw new BAD_PARAM("Cannot create IOR for null object reference", 1229124117,
                                CompletionStatus.COMPLETED_NO);
        }

        Delegate del = null;
        ObjectImpl tmpObj = null;

        // grab delegate and if its corrrect type then return its IOR
        // otherwise, call its connect method
        com.ibm.CORBA.iiop.ClientSubcontract csc = null;

        // A DynamicStub is unwrapped so that its inner stub's delegate is used.
        if(objRef instanceof com.ibm.CORBA.iiop.DynamicStub) {
           tmpObj = ((com.ibm.CORBA.iiop.DynamicStub)objRef).getStub();
        }
        else{
           tmpObj = (ObjectImpl)objRef;
        }

        try{
           del = tmpObj._get_delegate();
           // A disconnected delegate or one that has not been set (BAD_OPERATION) leaves csc null,
           // and the object is then connected so that it gets a marshalable delegate.
           if(!(del instanceof DisconnectedDelegate)){
              csc = (com.ibm.CORBA.iiop.ClientSubcontract) del;
           }
        }
        catch(org.omg.CORBA.BAD_OPERATION ex){
         csc = null;
        }

        if(csc == null){
         if(!(tmpObj instanceof javax.rmi.CORBA.Stub)){
            this.connect(objRef);
         }
         else{
            try {
               ((javax.rmi.CORBA.Stub)tmpObj).connect(this);
            } catch (RemoteException ex) {
               // here we just log the exception but still go on
               Trc.info(ex,  CLASS,"objectToIOR:3625");
            }
         }
         csc = (com.ibm.CORBA.iiop.ClientSubcontract)
            tmpObj._get_delegate();
        }

        // call marshal on the delegate for the objectRef
        IOR ior = csc.marshal();

       Trc.complete( CLASS,"objectToIOR:3636");

        return ior;
    }

    public org.omg.CORBA.Object IORToObject(IOR ior) {
        if (ior == null) {
            throw new BAD_PARAM("Cannot create object from null IOR", 1229124139,
                                CompletionStatus.COMPLETED_NO);
        }
        IorURL url = new IorURL(ior, this);
        return url.resolve(this);
    }

    /************************** Common(JavaSoft/IBM) Methods **********************************/

    public String object_to_string (org.omg.CORBA.Object object) {
        checkState();

        if (object != null && object instanceof LocalObject) {
            throw new MARSHAL("LocalObjects cannot be externalized with object_to_string",
                    1330446340, CompletionStatus.COMPLETED_NO);
        }
        if (object == null)
            return com.ibm.rmi.IOR.NULL.stringify(this);
        else
            return objectToIOR(object).stringify();
    }

    /**
     * Create an object from an object reference string.
     * The string may be an IOR, an ObjectURL address, or a URL to a file
     * containing one line with the string of a IOR or ObjectURL address.
     * @param string
     * @return Object
     */
    public org.omg.CORBA.Object string_to_object (String string){
       checkState(false);

       ObjectURL url = createObjectURL(string);

       return objectURLToObject(url);
    }


    /**
     * Create an ObjectURL from an object reference string.
     * The string may be an IOR, an ObjectURL address, or a URL for a file
     * containing one line with the string of a IOR or ObjectURL address.
     *
     * A direct recursive URL chase is not allowed.
     *
     * @param objref as an IOR/URL string
     * @return Object to represent the resolved IOR or URL
     */
    public static ObjectURL createObjectURL (String objref) {
            return createObjectURL(objref,0);
    }

    private final static int maxObjectURLIterations = 2;

   /**
    * Create an ObjectURL from an object reference string.
    * The string may be an IOR, an ObjectURL address, or a URL for a file
    * containing one line with the string of a IOR or ObjectURL address.
    *
    * URLs are followed at most maxObjectURLIterations times.
    *
    * @param objref as an IOR/URL string
    * @return Object to represent the resolved IOR or URL
    */
   private static ObjectURL createObjectURL(String objref, int iteration) {

      Trc.begin2(objref, Trc.str(iteration),  CLASS,"createObjectURL:3702");
      // Iterations 0 to 2 are allowed, so a URL may point to a file, whose first line may in turn
      // be a URL, at most two levels deep before the third throws.
      if (iteration > maxObjectURLIterations) {
         throw new BAD_PARAM("Too many ObjectURL indirections",
                             1330446343, CompletionStatus.COMPLETED_NO);
      }

      if (objref == null) {
         throw new BAD_PARAM("String is null",
                             1330446343, CompletionStatus.COMPLETED_NO);
      }
      // standardize address and trim it
      String theAddr = objref.trim();

      // corbaloc address
      if ((theAddr.length() >= "corbaloc:".length())
          && ("corbaloc:".
                  equalsIgnoreCase(theAddr.substring(0,"corbaloc:".length())))) {
          return new Corbaloc(theAddr);
      }
      // corbaname address
      else if ((theAddr.length() >= "corbaname:".length())
               && ("corbaname:".
                   equalsIgnoreCase(theAddr.substring(0,"corbaname:".length())))) {
         return new Corbaname(theAddr);
       }
      else if (theAddr.startsWith("IOR:")) {
         return new IorURL(theAddr);
      }
      else {
          URL url = null;
         try {
             url = new URL(theAddr);
         } catch (MalformedURLException ex) {
               Trc.ffdc(ex,  CLASS,"createObjectURL:3754");
            throw new BAD_PARAM(theAddr+":"+ex.toString(), 1330446346,
                                CompletionStatus.COMPLETED_NO);
         }
         try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            // Only the first line of the file is used. An empty file makes readLine return null,
            // which the recursive call rejects as a null string.
            theAddr = reader.readLine();
         }
         catch (IOException ex) {
               Trc.ffdc(ex,  CLASS,"createObjectURL:3768");
            throw new BAD_PARAM(theAddr+":"+ex.toString(), 1330446346,
                                CompletionStatus.COMPLETED_NO);
         }
         return createObjectURL(theAddr, iteration + 1);
      }
   }

    /**
     * Create an object from an ObjectURL.
     * @param url to the object as an IOR or corbaloc address
     * @return Object
     */
    public org.omg.CORBA.Object objectURLToObject(ObjectURL url) {
        checkState();
        if (url == null) {
            throw new BAD_PARAM("Cannot create object from null ObjectURL", 1229124142,
                                CompletionStatus.COMPLETED_NO);
        }
        if (url.isIOR()) {
            return ((IorURL) url).resolve(this);
        }
        return ((Corbaloc) url).resolve(this);
    }

    /*
     * Connects an object to server subcontract 0 using the transport's
     * server IIOP profile.
     */
    public void connect(org.omg.CORBA.Object objRef) {

       Trc.begin1(objRef.getClass().getName(),  CLASS,"connect:3805");

        checkState();
        try {
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null, objRef, getTransport().getServerIIOPProfile());
        }
        catch (Exception ex) {
            Trc.ffdc(ex,  CLASS,"connect:3816");
            throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get " +
                                                 "Server Subcontract:" + ex.toString(),
                                                 1229126543, CompletionStatus.COMPLETED_NO);
        }

       Trc.complete( CLASS,"connect:3824");
    }

    public void internalConnect(org.omg.CORBA.Object objref) {

       Trc.begin1(objref.getClass().getName(),  CLASS,"internalConnect:3831");

       // Without client callbacks this is the same as connect; with them, the object is created
       // with no template profile.
       if (! clientCallback) {
         connect(objref);

         Trc.complete( CLASS,"internalConnect:3836");

         return;
       }

      try {
         getSubcontractRegistry().getServerSubcontract(0).createObjref(null, objref, null);
      }
      catch (Exception ex) {
         Trc.ffdc(ex,  CLASS,"internalConnect:3849");
           throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get " +
                                               "Server Subcontract:" + ex.toString(),
                                               1229126544, CompletionStatus.COMPLETED_NO);
         }

        Trc.complete("File read successfully",  CLASS,"internalConnect:3857");
    }

    /**
     * Method to disconnect an object from the ORB so that the object will no
     * longer receive remote calls. This does not inhibit local calls.
     *
     * @param objRef
     *            the object to disconnect
     */
    public void disconnect(org.omg.CORBA.Object objRef)
    {
       checkState();
        com.ibm.rmi.util.Utility.purgeStubForTie(objRef);
        try {
            Delegate del = null;
            org.omg.CORBA.portable.ObjectImpl tmpObj = null;
            if(objRef instanceof DynamicStub){
               tmpObj = ((DynamicStub) objRef).getStub();
            }
            else{
               tmpObj = (org.omg.CORBA.portable.ObjectImpl)objRef;
            }
            del = tmpObj._get_delegate();
           // A disconnected delegate means there is nothing to destroy; BAD_OPERATION from a
           // delegate that was never set is likewise ignored.
           if(!(del instanceof DisconnectedDelegate)){
                  com.ibm.CORBA.iiop.ClientSubcontract csc =
                     (com.ibm.CORBA.iiop.ClientSubcontract) del;

                  IOR ior = csc.marshal();

                  ObjectKey objectKey = ior.getProfile().getObjectKeyObject();

               ServerSubcontract serverSub =
                  getSubcontractRegistry().getServerSubcontract(objectKey);

               if(serverSub == null){
                  String mess = "Couldn't get subcontract for key " + objectKey;
                  throw new org.omg.CORBA.OBJ_ADAPTER(mess, 1229126534, CompletionStatus.COMPLETED_MAYBE);
               }

               // Errors that are already OBJ_ADAPTER are rethrown unchanged; any other exception
               // is wrapped with COMPLETED_MAYBE, since the stub for the tie has already been
               // purged.
               serverSub.destroyObjref(objRef);
              }
        }
        catch(org.omg.CORBA.BAD_OPERATION ex){
           // do nothing on a disconnected delegate
        }
        catch(org.omg.CORBA.OBJ_ADAPTER ex){
           throw ex;
        }
        catch (Exception ex) {
           Trc.ffdc(ex,  CLASS,"disconnect:3903");
           throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get " +
                                               "Server Subcontract:" + ex.toString(),
                                                1229126545, CompletionStatus.COMPLETED_MAYBE);
        }
    }

 /************************* OMG TypeCode Methods ****************************/

    /**
     * get_primitive_tc method gets a primitive TypeCode with the
     * TCKind tk.
     *
     * @param tk the TCKind for which to obtain a primitive TypeCode
     *
     * @return TypeCode the primitive TypeCode
     */
    public TypeCode get_primitive_tc(TCKind tk) {
       checkState();
       return TypeCodeImpl.get_primitive_tc(tk);
    }

    /**
     * create_struct_tc method creates a struct TypeCode.
     *
     * @param id the repository ID of the struct
     * @param name the name of the struct
     * @param members descriptions of the members of the struct
     *
     * @return TypeCode the struct TypeCode
     */
    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
    }

    /**
     * create_union_tc method creates a union TypeCode.
     *
     * @param id the repository ID of the union
     * @param name the name of the union
     * @param discriminator_type the TypeCode of the union discriminator
     * @param members descriptions of the members of the union
     *
     * @return TypeCode the union TypeCode
     */
    public TypeCode create_union_tc(String id,
                                    String name,
                                    TypeCode discriminator_type,
                                    UnionMember[] members) {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_union, id, name, discriminator_type, members);
    }

    /**
     * create_enum_tc method creates a enum TypeCode.
     *
     * @param id the repository ID of the enum
     * @param name the name of the enum
     * @param entries the names of the enum members
     *
     * @return TypeCode the enum TypeCode
     */
    public TypeCode create_enum_tc(String id, String name, String[] entries)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_enum, id, name, entries);
    }

    /**
     * create_alias_tc method creates an alias TypeCode.
     *
     * @param id the repository ID of the alias
     * @param name the name of the alias
     * @param original_type TypeCode of the original type to be aliased
     *
     * @return TypeCode the alias TypeCode
     */
    public TypeCode create_alias_tc(String id, String name, TypeCode original_type)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_alias, id, name, original_type);
    }

    /**
     * create_exception_tc method creates a exception TypeCode.
     *
     * @param id the repository ID of the exception
     * @param name the name of the exception
     * @param members descriptions of the members of the exception
     *
     * @return TypeCode the exception TypeCode
     */
    public TypeCode create_exception_tc(String id, String name, StructMember[] members)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
    }

    /**
     * create_interface_tc method creates an interface TypeCode.
     *
     * @param id the repository ID of the interface
     * @param name the name of the interface
     *
     * @return TypeCode the interface TypeCode
     */
    public TypeCode create_interface_tc(String id, String name)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
    }

    /**
     * create_string_tc method creates a string TypeCode.
     *
     * @param bound the maximum length of the string being created
     *
     * @return string TypeCode the string TypeCode
     */
    public TypeCode create_string_tc(int bound)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_string, bound);
    }

    /**
     * create_wstring_tc method creates a TypeCode for a wide string whose
     * maximum size will be bound.
     *
     * @param bound the maximum length of the string being created
     *
     * @return wstring TypeCode the wstring TypeCode
     */
    public TypeCode create_wstring_tc(int bound)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_wstring, bound);
    }

    /**
     * create_sequence_tc method creates a sequence TypeCode.
     *
     * @param bound the maximum length of the sequence. The value 0
     * signifies if the sequence is unbounded
     * @param element_type the TypeCode of the sequence element type
     *
     * @return sequence TypeCode the sequence TypeCode
     */
    public TypeCode create_sequence_tc(int bound, TypeCode element_type)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_sequence, bound, element_type);
    }

    /**
     * create_recursive_sequence_tc method creates a recursive sequence
     * TypeCode.
     *
     * @param bound the maximum length of the sequence. The value 0
     * signifies if the sequence is unbounded
     * @param offset the offset of this recursive TypeCode from the
     * top-level sequence
     *
     * @return sequence TypeCode the sequence TypeCode
     */
    public TypeCode create_recursive_sequence_tc(int bound, int offset)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
    }

    /**
     * create_array_tc method creates a array TypeCode.
     *
     * @param length the non-zero length of the array being created
     * @param element_type the TypeCode of the array element type
     *
     * @return array TypeCode the array TypeCode
     */
    public TypeCode create_array_tc(int length, TypeCode element_type)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_array, length, element_type);
    }

    /**
     * create_native_tc method creates a native TypeCode.
     *
     * @param id the repository ID of the native type
     * @param name the name of the native type
     *
     * @return TypeCode the native TypeCode
     */
    public TypeCode create_native_tc(String id, String name)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_native, id, name);
    }

    /**
     * create_abstract_interface_tc method creates an abstract interface
     * TypeCode.
     *
     * @param id the repository ID of the interface
     * @param name the name of the interface
     *
     * @return abstract TypeCode the abstract TypeCode
     */
    public TypeCode create_abstract_interface_tc(String id, String name)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name);
    }

    /**
     * create_fixed_tc method creates a fixed TypeCode.
     *
     * @param digits the number of digits for the fixed TypeCode.
     * @param scale the scale of the fixed TypeCode
     *
     * @return fixed TypeCode the fixed TypeCode
     */
    public TypeCode create_fixed_tc(short digits, short scale)
    {
       checkState();
       return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }

    /**
     * create_value_tc method creates a value TypeCode.
     *
     * @param id the repository ID of the value
     * @param name the name of the value
     * @param type_modifier value type modifiers
     * @param concrete_base TypeCode of concrete base valuetype (if any)
     * @param members descriptions of the members of the value
     *
     * @return TypeCode the value TypeCode
     */
    public TypeCode create_value_tc(String          id,
                                    String          name,
                                    short           type_modifier,
                                    TypeCode        concrete_base,
                                    ValueMember[]   members)
    {
       checkState();
       if (concrete_base == null){
           concrete_base = new TypeCodeImpl(TCKind._tk_null); // tkNull
       }
       return new TypeCodeImpl(this, TCKind._tk_value, id, name, type_modifier, concrete_base, members );
    }


    /**
     * create_recursive_tc method creates a recursive TypeCode.
     *
     * @param id the repository ID of the recursive TypeCode
     *
     * @return TypeCode the recursive TypeCode
     */
    public TypeCode create_recursive_tc (String id)
    {
       checkState();
       return new TypeCodeImpl(this, id);
    }

    /**
     * create_value_box_tc method creates a valuetype box.
     *
     * @param id the repository ID of the boxed TypeCode
     * @param name name of the boxed TypeCode
     * @param boxed_type the typecode being boxed
     *
     * @return TypeCode the boxed TypeCode
     */
    public TypeCode create_value_box_tc(String   id,
                                        String   name,
                                        TypeCode boxed_type)
    {
       checkState();
       return new TypeCodeImpl( this, TCKind._tk_value_box, id, name, boxed_type );
    }

    /**
     * create_any method creates an empty Any object
     *
     * @return Any the new Any object
     */
    public Any create_any()
    {
       checkState();
       return new AnyImpl(this);
    }

    /**
     * setTypeCode method puts a TypeCode into the ORB type code table.
     *
     * @param id the repository id of TypeCode being add
     * @param tc the TypeCode being added
     */
    public void setTypeCode(String id, com.ibm.rmi.corba.TypeCodeImpl tc) {
      // The map is static, so type codes are shared by every ORB instance in the class loader; a
      // later put for the same id replaces the earlier one.
      typeCodeMap.put(id, tc);
    }

    /**
     * getTypeCode method gets a TypeCode from the ORB type code table.
     *
     * @param id the repository id of TypeCode being requested
     *
     * @return the TypeCode for the id or null if not found in the table
     */
    public com.ibm.rmi.corba.TypeCodeImpl getTypeCode(String id)
    {
       return (com.ibm.rmi.corba.TypeCodeImpl) typeCodeMap.get(id);
    }


    /**
      * Returns a String[] of all names usable with the
      * resolve_initial_references method: this ORB's, the POA's, and
      * those of the bootstrap server, if it can be reached.
      *
      * @return String[]
      */
     public String[] list_initial_services() {
        checkState();
        java.util.Set<String> names = new java.util.LinkedHashSet<String>(
           java.util.Arrays.asList(initialReferenceClient.list_initial_services()));
        names.add("RootPOA");
        names.add("POACurrent");
        try {
           names.addAll(java.util.Arrays.asList(list_initial_services_remote(
              new String[] { getBootstrapHost(), String.valueOf(getBootstrapPort()) })));
        } catch (org.omg.CORBA.SystemException e) {
           // no bootstrap server: the local names alone
        }
        return names.toArray(new String[names.size()]);
     }

     /**
      * Resolve a string name like "NameService" into an object reference.
      * The root POA is created on first request.
      *
      * @param name the name of the initial reference
      * @return the object reference
      */
    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
       checkState(false);

       // The root POA is created lazily on first lookup, and not after shutdown. Its template
       // profile is initialized after initializePOA returns.
       if ((name.equals("RootPOA") || name.equals("POACurrent"))
           && rootPOA == null
           && getState() != SHUTDOWN)
       {
           initializePOA();
           rootPOA.initializeTemplateProfile();
       }

       return initialReferenceClient.resolve_initial_references(name);
    }


   /** Resolve a string name like "NameService" into a reference
     * from a remote initial service.
     *
     */
   protected org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] hostPort)
      throws InvalidName {
      return initialReferenceClient.resolve_initial_references_remote(name, hostPort);
   }


   /** Resolve list of references available on a remote initial service.
     */
   protected String[] list_initial_services_remote(String[] hostPort) {
      return initialReferenceClient.list_initial_services_remote(hostPort);
   }


     /**
      * run method blocks the calling thread until the ORB is shut down.
      */
     public void run() {
        checkState();

        synchronized (shutdownObj) {
            try {
                while (getState() < SHUTDOWN)
                    shutdownObj.wait();
            } catch (InterruptedException ex) {}
        }
    }

    /**
     * work_pending is not implemented.
     *
     * @return boolean returns true or false
     */
    public boolean work_pending() {
        throw new NO_IMPLEMENT("work_pending() not implemented", 1229125929,
                               CompletionStatus.COMPLETED_NO);
    }

    /**
      * perform_work is not implemented.
      */
    public void perform_work() {
        throw new NO_IMPLEMENT("perform_work() not implemented", 1229125930,
                               CompletionStatus.COMPLETED_NO);
    }

    /**
     * register_value_factory method allows applications to associate value
     * types with value factories
     *
     * @param id the repository id identifying a particular value type
     * @param vf a factory corresponding to the given value type; must not be null
     *
     * @return ValueFactory the factory previously registered for the id, or null
     */
    public ValueFactory register_value_factory(String id, ValueFactory vf) {

        // Verify neither param is null
        if (id == null || vf == null) {
            throw new BAD_PARAM(((id == null) ? "repositoryID"
                                              : id + ":valueFactory") + " is null",
                                              1330446337, CompletionStatus.COMPLETED_NO);
        }

        // security hook allowing the container to veto the registration
        J2EEContainerPlugin p = getJ2EEContainerPlugin();
        try {
           if(p != null){
              p.checkRegister_value_factory(id);
           }
        }
        catch (NO_PERMISSION ex) {
           Trc.ffdc(ex,  CLASS,"register_value_factory:4341");
           throw ex;
        }

        // The container plugin may veto the registration with NO_PERMISSION before the cache is
        // changed; the previous factory for the id is returned.
        return (ValueFactory) valueFactoryCache.put(id, vf);
    }

    /**
     * unregister_value_factory method unregisters the ValueFactory
     * associated with the given value representation ID (RepId).
     *
     * @param id the repository id identifying a particular value type
     */
    public void unregister_value_factory(String id)
    {
        // Verify id is not null
        if (id == null) {
            throw new BAD_PARAM("repositoryID is null", 1330446337, CompletionStatus.COMPLETED_NO);
        }

        // security hook allowing the container to veto the unregistration
        J2EEContainerPlugin p = getJ2EEContainerPlugin();
        try {
           if(p != null){
              p.checkUnregister_value_factory(id);
           }
        }
        catch (NO_PERMISSION ex) {
           Trc.ffdc(ex,  CLASS,"unregister_value_factory:4373");
           throw ex;
        }

        // throw an exception if the key didn't match a factory in the table
        if (valueFactoryCache.remove(id) == null) {
            throw new BAD_PARAM(id + " not in value factory cache", 1330446337,
                                 CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * lookup_value_factory method locates the factory registered for a
     * given value type RepId, falling back to the default factory lookup.
     *
     * @param id the repository id identifying a particular value type
     *
     * @return the ValueFactory for the id
     */
    public ValueFactory lookup_value_factory(String id) {

        // check the table for the id and return the result if found

        ValueFactory f = (ValueFactory) valueFactoryCache.get(id);
        if (f != null)
            return f;

        // cache miss - look the factory up without caching it
        try {

            // A factory found this way is not added to the cache, so it is looked up again on
            // every miss.
            return com.ibm.rmi.util.Utility.getFactory(null, null, null, id);

            // if the factory finder threw an exception - assume its not registered.
        }
        catch (MARSHAL ex) {
            Trc.ffdc(ex,  CLASS,"lookup_value_factory:4405");
            throw new BAD_PARAM(id + ":" + ex.toString(), 1330446337,
                                 CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * getServantIOR
     *
     * @param remoteVersion RMI version of remote ORB
     * @return the IOR of the code base servant for that version
     */
    protected IOR getServantIOR(PartnerVersion remoteVersion) {

        // get old or new servant.
        org.omg.CORBA.portable.ObjectImpl servant = getCodeBaseServant(remoteVersion);

        com.ibm.CORBA.iiop.ClientSubcontract client =
            (com.ibm.CORBA.iiop.ClientSubcontract) servant._get_delegate();

        return client.marshal();
    }

    /**
     * Method to return the CORBA Object used as the code base for a partner.
     * Partners that use wchar share servantNew, the others servantOld;
     * each is created on first use.
     *
     * @param remoteVersion RMI version of remote ORB
     * @return ObjectImpl
     */
    protected org.omg.CORBA.portable.ObjectImpl  getCodeBaseServant(PartnerVersion remoteVersion)
    {
        // Partners that use wchar share servantNew and all others share servantOld, so at most two
        // code base servants exist.
        if (!PartnerVersionUtil.useWChar(remoteVersion.getPartnerMajor(),
                                           remoteVersion.getPartnerMinor()))
        {
            if (servantOld == null)
               servantOld = createCodeBaseServant(remoteVersion);

            return servantOld;

        } else {
            if (servantNew == null)
               servantNew = createCodeBaseServant(remoteVersion);

            return servantNew;
        }
    }

    private org.omg.CORBA.portable.ObjectImpl createCodeBaseServant(PartnerVersion remoteVersion)
    {
        FVDCodeBaseImpl codeBase = new FVDCodeBaseImpl();

        codeBase.setPartnerVersion(remoteVersion.getPartnerMajor(),
                                   remoteVersion.getPartnerMinor(),
                                   remoteVersion.getPartnerExtended());

        CodeBase_Tie codeBase_Tie = new CodeBase_Tie(codeBase);
        internalConnect(codeBase_Tie);

        return codeBase_Tie;
    }

     protected void register_initial_reference(String id, org.omg.CORBA.Object obj)
        throws InvalidName {
        initialReferenceClient.register_initial_reference(id, obj);
        publishINSService(id, obj);
    }

    private ConcurrentHashMap policyFactories = new ConcurrentHashMap();

    /**
     * Register a policy factory.
     *
     * @param policy factory type
     * @param factory
     */
    public void register_policy_factory(int policyType, PolicyFactory factory){
        Integer key = policyType;
        // putIfAbsent makes registration atomic: the first factory for a type wins, and later ones
        // get BAD_INV_ORDER.
        if(null != policyFactories.putIfAbsent(key, factory)){
           throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType " + policyType,
            1330446348, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Lookup a registered policy factory.
     *
     * @param policy factory type
     * @return PolicyFactory
     */
    public PolicyFactory get_policy_factory(int policyType){
       Integer key = new Integer(policyType);
       return (PolicyFactory)policyFactories.get(key);
    }

    /**
     * PortableInterceptor method call that will create a CORBA compatible policy.
     *
     * @param policyType
     * @param value specific to the policy being created
     * @return Policy
     */
    public Policy create_policy(int type, Any value) throws PolicyError {
        checkState();
        Integer key = type;
        PolicyFactory factory = (PolicyFactory) policyFactories.get(key);
        if(factory == null){
            throw new PolicyError("A PolicyFactory does not exist for PolicyType " + type, (short)0);
        }
        return factory.create_policy(type, value);
    }

    /**
     * Registry of the published INS services.
     */
    private INSRegistry insRegistry = null;

    protected void publishINSService(String serviceName, org.omg.CORBA.Object service) {
      // Local objects cannot be published, so they are skipped without error.
      if (service instanceof LocalObject) // not ObjectImpl
         return;
      if (insRegistry == null) {
         insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB)this);
         ((com.ibm.rmi.SubcontractRegistry)getSubcontractRegistry()).setINSRegistry(insRegistry);
      }
      insRegistry.registerService(serviceName, service);
    }

    /**
       * Method returns the PMIPlugin if one is attached
       */
      public PMIPlugin getPMIServer(){
         if (checkedPMIPlugin) { return pmiServer; }

         int state = checkState(true);
         if(pluginRegistry != null){
            pmiServer = (PMIPlugin) pluginRegistry.getInstance(PMI_PLUGIN);
         }
         if (pmiServer != null || state > ACTIVE) {
            checkedPMIPlugin = true;
         }
         return pmiServer;
      }

      public LSDPlugin getLSDPlugin() {
         if (checkedLSDPlugin) { return lsdPlugin; }

          int state = checkState(true);

         if(pluginRegistry != null) {
            lsdPlugin = (LSDPlugin) pluginRegistry.getInstance(LSD_PLUGIN);
         }
          if (lsdPlugin != null || state > ACTIVE) {
              checkedLSDPlugin = true;
         }
         return lsdPlugin;
      }

      public J2EEContainerPlugin getJ2EEContainerPlugin(){
         if (checkedJ2EEPlugin) { return j2EEPlugin; }

         int state = checkState(true);
         if(pluginRegistry != null){
            j2EEPlugin = (J2EEContainerPlugin) pluginRegistry.getInstance(J2EE_CONTAINER_PLUGIN);
         }
         if(j2EEPlugin != null || state > ACTIVE){
            checkedJ2EEPlugin = true;
         }
         return j2EEPlugin;
      }

      /**
       * Method returns a ORB plugin if one is attached
       * @param name of plugin
       */
      public Plugin getPlugin(String name){
         checkState();
         Plugin plugin = null; 
         if(pluginRegistry != null){
            plugin = pluginRegistry.getInstance(name);
         }
         return plugin; 
      }
      
      public Plugin[] getPlugins(String pluginType){
         checkState();
         Plugin[] plugins = null;
         if(pluginRegistry != null){
            plugins = pluginRegistry.getInstances(pluginType);
         }
         return plugins; 
      }
      
      public Plugin[] getPlugins(){
         checkState();
         Plugin[] plugins = null;
         if(pluginRegistry != null){
            plugins = pluginRegistry.getInstances();
         }
         return plugins; 
      }

      /**
       * The value is per thread and static; callers must clear it after a proxy invocation or a
       * later call on the same thread will see it.
       */
      private static ThreadLocal proxyInvoke = new ThreadLocal();
      
      public void setProxyServantInvoke(ServantObject sObj){
         proxyInvoke.set(sObj); 
      }
      
      public ServantObject getProxyServantInvoke(){
         return (ServantObject)proxyInvoke.get();
      }
      
      public void clearProxyServantInvoke(){
         proxyInvoke.set(null);
      }

   public static final int NOTREADY = 0;
   public static final int ACTIVE = 1;
   public static final int INITIALIZED = 2;
   public static final int SHUTDOWN = 3;
   public static final int INACTIVE = 4;
   public static final int DESTROYED = 5;

   private int orbState = NOTREADY;

   public int getState() {
      return orbState;
   }

   protected void setState(int state) {
      orbState = state;
   }

   protected void checkState() {
      checkState(false);
   }

   /**
    * NOTREADY and DESTROYED always throw; INACTIVE throws only for non-optional checks; ACTIVE,
    * INITIALIZED and SHUTDOWN pass. The state is returned so optional callers can tell whether
    * initialization has finished.
    */
   protected int checkState(boolean optional) {
      int state = getState();

      switch(state) {
         case NOTREADY:
            throw new BAD_INV_ORDER("ORB has not been initialized",
                                    1229123845,
                                    CompletionStatus.COMPLETED_NO);
         case SHUTDOWN:
            /*
             * Allowed; the state is returned to the caller.
             */
            break;
         case INACTIVE:
            /*
             * Only optional checks are allowed once the ORB is inactive.
             */
            if (!optional)
               throw new BAD_INV_ORDER("ORB has been shut down",
                                       1330446340,
                                       CompletionStatus.COMPLETED_NO);
            break;
         case DESTROYED:
            /*
             * No use of the ORB is allowed once it is destroyed.
             */
          throw new org.omg.CORBA.OBJECT_NOT_EXIST("ORB has been destroyed",
                                                    1229126692,
                                                   CompletionStatus.COMPLETED_NO);
      }
      return state;
   }

   public SubcontractRegistry getSubcontractRegistry() {
      return subcontractRegistry;
   }

   protected abstract ClientGIOP getClientGIOP();

   protected abstract CDRInputStream newInputStream(byte[] buffer, int size);

   protected abstract CDRInputStream newInputStream(byte[] buffer, int size, int giopMajor, int giopMinor);

   protected abstract CDRInputStream newInputStream(byte[] buffer, int size, boolean littleEndian);

   protected abstract CDRInputStream newInputStream(byte[] buffer, int size, boolean littleEndian, int giopMajor, int giopMinor);

   protected abstract CDROutputStream newOutputStream();

   protected abstract CDROutputStream newOutputStream(int giopMajor, int giopMinor);

   protected abstract IIOPOutputStream newOutputStream(Connection connection);

   protected abstract ColocatedOutputStream newOutputStream(FragmentObserver observer, ClassLoader loader);

}
