/*
 * Acts as the client-side delegate behind CORBA stubs: it builds GIOP requests for a target object
 * reference, sends them, runs client interceptors on the reply and turns the reply into a result,
 * an exception or a retry. The public createRequest picks the target IOR and falls back to the
 * initial IOR once. The IOR it picks is the located reference, a retry target left by invoke for
 * this thread, or a target chosen by the workload-management (WLM) plug-in. invoke either returns
 * the reply, re-sends the same request to a new IOR, or parks the request in threadCache and
 * throws RemarshalException so the stub calls createRequest again; the parked request is only
 * found by a createRequest on the same thread. setOrb has to run after unmarshal has set the IOR,
 * or WLM and locate handling stay off. Answers from server-side is_a calls are cached per instance
 * as indices into a repository-id list that all instances share.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The Client Delegate Class
 */
public class ClientDelegate extends ClientSubcontract implements com.ibm.CORBA.iiop.ClientSubcontract {
    /**
     * Class name used as the component label for the Trc begin, warn and info entries.
     */
    private static final String CLASS = ClientDelegate.class.getName();

    /** The ORB */
    protected ORB orb = null;

    /** The IOR of the initial object reference */
    protected IOR ior = null;

    /** The IOR of the located object reference */
    protected IOR locatedIOR = null;

    /**
     * Progress of the MARSHAL minor-0 retry in invoke(self, output): 0 means not tried yet, 1
     * means one remarshal was asked for because the partner needs old repository ids, and 2 ends
     * the retry for this delegate; the check only runs while it is below 2.
     */
    private int suidRetry;

    /**
     * Non-null only when the ORB supplied a plug-in and its initialize accepted this delegate and
     * IOR, in which case piCurrent is set too; every WLM branch in this class tests this field
     * before touching piCurrent.
     */
    private WLMPlugin WLMClient = null;

    /**
     * Holds the per-delegate target IOR while WLM is active, read with getIOR(this) and written
     * with setIOR(this, ...); it may hold no IOR yet, and getIOR then returns null.
     */
    private CurrentImpl piCurrent;

    /** Does the runtime support locate requests(default=false) */
    private boolean needLocateRequest = false;

    /** Is a located ior the same as the initial ior(default=false) */
    private boolean isDirect = false;

    /**
     * Caches the RepositoryIds queried through is_a. The arrays isATrues and
     * isAFalses hold indices into it.
     */
    private static Vector isACache = new Vector();

    /**
     * isATrues[] contains indices into the Vector isACache for each RepositoryId for
     * which is_A returned true. (for the same object)
     */
    private int[] isATrues = new int[10];

    /** The number of true results in the array isATrues */
    private int numTrues = 0;

    /**
     * isAFalses[] contains indices into the Vector isACache for each RepositoryId for
     * which is_A returned false. (for the same object)
     */
    private int[] isAFalses = new int[10];

    /** The number of false results in the array isAFalses */
    private int numFalses = 0;

    /** Synchronizes on the isATrues array */
    private Object syncObjectTrue = new Object();

    /** Synchronizes on the isAFalses array */
    private Object syncObjectFalse = new Object();

    /** The PMI plug in */
    private PMIPlugin pmiServer;

    /** Requests awaiting remarshalling, keyed by the invoking thread. */
    private Hashtable threadCache = new Hashtable(1);

    /** The number of times to retry a failed request. Defaults to 0 */
    private int requestRetriesCount = 0;

    /** The delay to apply between request retries. Defaults to 0 */
    private int requestRetriesDelay = 0;

    /** The String used to describe this instance */
    private final String traceThis = super.toString();

    /**
     * States of the request loop in _createRequest_WLM
     */
    private static final int REQUEST = 0;
    /**
     * REQUEST tries clientGIOP.createRequest, HANDLE_EXCEPTION asks WLM for another target after a
     * failure, and END leaves the loop.
     */
    private static final int HANDLE_EXCEPTION = 1;
    private static final int END = 2;

    /**
     * Last failure seen by the private createRequest; for a TRANSIENT only its cause is kept, and
     * only if it has one. The public createRequest attaches it as the cause of the TRANSIENT it
     * throws when both attempts fail.
     */
    private Throwable initial_Cause = null;

    /** {@inheritDoc} */
    public IOR marshal() {
        // Returns the initial IOR, never the located or WLM target; is_equivalent compares
        // delegates through this value.
        return ior;
    }

    /** {@inheritDoc} */
    public void unmarshal(IOR ior) {
        // Both references start out equal, and clearing isDirect lets a later setOrb switch locate
        // requests back on from the ORB setting.
        this.ior = ior;
        this.locatedIOR = ior;
        this.isDirect = false;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, traceThis, "unmarshal:279", "ior and locatedIOR=", ior == null ? null
                    : ior.stringify(), ior);
    }

    /** {@inheritDoc} */
    public IOR getInitialIOR() {
        return ior;
    }

    /** {@inheritDoc} */
    public final IOR locatedIOR() {
        // With WLM active the IOR kept in piCurrent wins; without WLM, or when piCurrent holds
        // none, the locatedIOR field is returned.
        IOR ior = null;
        if (null != WLMClient) {
            ior = piCurrent.getIOR(this); // may be null
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "locatedIOR:310", "<piCurrent.getIOR", ior);
        }
        if (ior == null)
            ior = this.locatedIOR;
        return ior;
    }

    /**
     * This operation is used to initialize the ClientSubcontract when it has been
     * created using the appropriate constructor.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;

        Trc.begin(CLASS, "setOrb (ORB):335");
        // WLM and locate setup need an IOR; without one only the PMI plug-in and retry settings
        // below are read.
        if (ior != null) {
            if (WLMClient == null) {
                // The plug-in is kept only if initialize accepts this delegate and IOR; when it
                // refuses, the field goes back to null so the WLM branches elsewhere stay off.
                WLMClient = orb.getWLMPlugin();

                if (WLMClient != null) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "setOrb (ORB):351",
                                ">WLMClient.initialize");
                    if (WLMClient.initialize(this, ior)) {
                        // piCurrent is fetched only alongside a working plug-in, which is why the
                        // WLM paths use it without their own null check.
                        piCurrent = ((InterceptorManager) orb.getInterceptorManager()).getPICurrent();
                    } else {
                        WLMClient = null;
                    }
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "setOrb (ORB):365", "<WLMClient.initialize",
                                piCurrent);
                }
            } else {
                // A second setOrb does not initialize the plug-in again; only this trace entry is
                // written.
                ORBRas.orbTrcLogger.trace(4104L, traceThis, "setOrb (ORB):379",
                        "WLMClient already initialized");
            }
            // Once a locate has shown that the located IOR equals the target (isDirect), the ORB
            // setting is not used to ask for another locate.
            if (!isDirect)
                needLocateRequest = orb.getLocateRequest();
        }

        /**
         * Get the PMI Plug-in from the WebSphere ORB.
         */
        pmiServer = orb.getPMIServer();

        // Retry count and delay come from the ORB each time setOrb runs.
        setRetries();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "setOrb (ORB):398");
        return;
    }

    /**
     * Needs orb already assigned, which is why setOrb calls it after the assignment.
     */
    private final void setRetries() {
        requestRetriesCount = orb.getRequestRetriesCount();
        requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * This operation is responsible for sending the request message to the ORB and
     * getting and returning the reply message if it is not a oneway invocation.
     */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        // Each pass ends in one of three ways: the reply is returned when no new target was chosen
        // (localIor still null); the same request is re-sent with reInvoke when that is allowed;
        // otherwise the new target is stored on the request, the request is parked in threadCache
        // and RemarshalException sends the caller back to createRequest.
        Throwable pending = null;
        ClientResponse response = null;
        ClientRequestImpl ri = (ClientRequestImpl) request;
        IOR localIor = null;
        // Set when the server asks for another addressing disposition, so the request goes down
        // the remarshal path instead of reInvoke.
        boolean needNewIor = false;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "invoke:435");
        do {
            // Both are cleared each pass so a target or failure from the previous pass cannot
            // steer this one.
            localIor = null;
            pending = null;

            try {
                try {
                    // Any throwable from here or from request.invoke is held in pending instead of
                    // escaping, so the interceptors see it first; only ThreadDeath is rethrown at
                    // once.
                    ri.throwCachedException();
                    response = request.invoke();
                } catch (Throwable t) {
                    pending = t;
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:452", "Caught Throwable_1",
                            t);
                    if (t instanceof ThreadDeath)
                        throw (ThreadDeath) t;
                }

                // intercept rethrows whatever is pending, or an interceptor's replacement; a
                // ForwardRequest or SystemException lands in the catch blocks below, and other
                // runtime exceptions leave invoke.
                intercept(request, response, pending);

                /** If the reply is oneway, just return */
                if (request.isOneWay()) {
                    // A one-way call has no reply to inspect; WLM is only told which target was
                    // used.
                    if (WLMClient != null) {
                        IOR targetIOR = piCurrent.getIOR(this);
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:468", ">WLMClient.postInvoke",
                                    targetIOR);
                        WLMClient.postInvoke(this, targetIOR);
                    }
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:478", "one-way");
                    return null;
                }

                // Reaching this line means no throwable was pending, because intercept would have
                // rethrown it, so response holds the reply.
                consumeServiceContexts(response);

                // Properly set state so does not send service context again on connection
                // Note that the channel framework takes care of the service contexts
                if (!orb.useChannelFramework()) {
                    // A failure while marking the connection is traced and dropped (ThreadDeath
                    // excepted), so the reply is still processed.
                    try {
                        // Do not set up the post initial request context conditions for a
                        // Bootstrap exchange.

                        Connection conn = ((IIOPInputStream) response).getConnection();
                        // The connection is marked only after an exchange that counts as done: no
                        // forward, no addressing-mode request, no system exception unless it is
                        // COMPLETED_YES, and not on a bootstrap IOR; in any other case the next
                        // request on the connection sends those contexts again.
                        if (conn != null && !conn.isPostInitialRequestContexts()
                                && !response.isLocationForward() && !((ClientResponseReader) response).isNeedsAddressingMode()
                                && ((!response.isSystemException()) || (response.getSystemException().completed == CompletionStatus.COMPLETED_YES))
                                && !this.ior.isBootstrap()) {
                            conn.setPostInitialRequestContexts();
                        }
                    } catch (Throwable t) {
                        ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:509", "Caught Throwable_2",
                                t);
                        if (t instanceof ThreadDeath)
                            throw (ThreadDeath) t;
                    }
                }

                // The forward target becomes the new target; with WLM it goes into piCurrent,
                // otherwise into locatedIOR, where later createRequest calls pick it up too.
                if (response.isLocationForward()) {
                    localIor = response.getForwardedIOR();
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:524",
                                "isLocationForward to", localIor == null ? null : localIor.stringify(),
                                localIor);
                    if (WLMClient != null) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:534",
                                    ">piCurrent.setIOR");
                        piCurrent.setIOR(this, localIor);
                    } else {
                        this.locatedIOR = localIor;
                    }
                } else if (((ClientResponseReader) response).isNeedsAddressingMode()) {

                    (((IIOPInputStream) response).getConnection())
                            .setAddressingDisposition(((ClientResponseReader) response).getAddressingDisposition());

                    // The connection takes the disposition from the reply, and the request is
                    // rebuilt against the current located IOR; needNewIor keeps it off the
                    // reInvoke path.
                    needNewIor = true;
                    localIor = locatedIOR();
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:552",
                                "isNeedsAddressingMode", localIor);
                } else if (response.isSystemException()) {
                    SystemException se = response.getSystemException();
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:561", "isSystemException",
                                se.toString());
                    // The retry count lives on the request and createRequest carries it over
                    // remarshals. With requestRetriesCount 2, a retryable failed reply is retried
                    // at counts 0 and 1, and the third one is returned to the caller.
                    if (WLMClient == null) {
                        // If WLM server group NOT enabled & requested, retry if java user code has(ed)
                        // configured us to
                        if ((request.getRetryCount() < requestRetriesCount)
                                && exceptionIsRetryable(se)) {
                            request.incRetryCount();
                            localIor = ior; // retry using initial reference
                            // A retry goes back to the initial IOR and locates it again unless
                            // isDirect showed the located IOR equals it.
                            if (localIor != null
                                    && !isDirect)
                                needLocateRequest = orb.getLocateRequest();
                            if (requestRetriesDelay > 0) {
                                if (ORBRas.isTrcLogging)
                                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:637",
                                            "Sleeping: Delay(" + requestRetriesDelay + ")");
                                // The delay is spent on the calling thread, before the retry is
                                // sent.
                                _CDSleep(requestRetriesDelay);
                            }
                        }
                    } else {
                        // Let WLM decide whether and where to retry
                        IOR targetIOR = piCurrent.getIOR(this); // may be null
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:572",
                                    ">WLMClient.handleRemoteException", targetIOR);
                        // WLM returns the next target or null. If it throws, the reply and its
                        // system exception go back to the caller unchanged.
                        try {
                            localIor = WLMClient.handleRemoteException(this, targetIOR, se);
                        } catch (Exception ex) {
                            if (ORBRas.isTrcLogging) {
                                ORBRas.orbTrcLogger.exception(4104L, traceThis, "invoke:585", ex);
                                ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:589");
                            }
                            /** allow this exception to be returned to the caller */
                            return response;
                        }
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:598",
                                    "<WLMClient.handleRemoteException",
                                    localIor == null ? null : localIor.stringify(), localIor);
                        if (localIor == null) { // no failover target left
                            if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:608");
                            /** allow current exception to be returned to the caller */
                            return response;
                        }
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:615", ">piCurrent.setIOR",
                                    localIor);
                        // The failover target is stored in piCurrent, where the next createRequest
                        // and locatedIOR() read it.
                        piCurrent.setIOR(this, localIor);
                    }
                }

            } catch (ForwardRequest fr) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:651", fr.toString());
                // An interceptor's forward object is turned into an IOR and used as the next
                // target without asking WLM.
                localIor = orb.objectToIOR(fr.forward);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:659", "ForwardRequest to",
                            localIor == null ? null : localIor.stringify(), localIor);
            } catch (SystemException sexc) {
                // System exceptions arrive here from intercept, either from sending the request or
                // from an interceptor.
                Trc.warn(sexc, CLASS, "invoke:664");
                // if we see fake COMM_FAILURE on connect to next ep
                // give the opportunity to reinvoke
                if ((request.getRetryCount() < requestRetriesCount)
                        && (sexc instanceof COMM_FAILURE)
                        && (((COMM_FAILURE) sexc).minor == 1229124368)) {
                    // This retry skips WLM even when a plug-in is present, and it uses the same
                    // retry limit as the reply path.
                    request.incRetryCount();
                    localIor = ior; // retry using initial reference
                } else if (WLMClient == null) {
                    // Without WLM, any other system exception goes back to the caller.
                    throw sexc; // catch and rethrow SystemException
                } else {
                    // Let WLM decide whether and where to retry

                    IOR targetIOR = piCurrent.getIOR(this);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:680", ">WLMClient.handleRemoteException",
                                targetIOR);
                    // Unlike the reply path, an exception from handleRemoteException propagates
                    // here, and a null target rethrows the original exception.
                    localIor = WLMClient.handleRemoteException(this, targetIOR, sexc);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:691",
                                "<WLMClient.handleRemoteException",
                                localIor == null ? null : localIor.stringify(), localIor);
                    if (localIor == null)
                        throw sexc;
                    else
                        piCurrent.setIOR(this, localIor);
                }
            } // End of try-catch block

            // No new target means the call is finished; WLM hears about the target that served it,
            // and the reply is returned.
            if (localIor == null) {
                if (WLMClient != null) {
                    IOR targetIOR = piCurrent.getIOR(this);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:749",
                                ">WLMClient.postInvoke", targetIOR);
                    WLMClient.postInvoke(this, targetIOR);
                }
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:758");
                return response;
            }
            // Re-sending in place needs four things: no pending locate, no addressing change,
            // complete marshalling, and no fragment of a fragmentable request sent yet. If any one
            // fails, the request is rebuilt through RemarshalException.
            if (!(needLocateRequest || needNewIor || !ri.isMarshalComplete() || (ri.isFragmentable() && ri.isFirstFragSent()))) {
                request.reInvoke(localIor);
                continue;
            }
            //
            // The "retryable" state is handled outside this method - in "createRequest"!
            //
            request.setRetryIOR(localIor);
            // The next createRequest on this thread removes this entry and takes over its retry
            // IOR and retry count.
            threadCache.put(Thread.currentThread(), request);
            throw new RemarshalException();
        } while (true);
    }

    /** {@inheritDoc} */
    public org.omg.CORBA.portable.InputStream invoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.OutputStream output) throws ApplicationException, RemarshalException {
        // Adapts invoke(ClientRequest) to the portable-stub contract. A one-way call gives null
        // and a normal reply gives the reply as InputStream. A user exception becomes
        // ApplicationException, a forwarding reply becomes RemarshalException, and a system
        // exception is thrown.
        ClientResponse response = null;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "invoke:795",
                    (self == null ? null : self.getClass()), (output == null ? null : output.getClass()));

        // The cast needs the output stream to be a ClientRequest, as produced by createRequest.
        ClientRequest request = (ClientRequest) output;
        response = invoke(request);

        if (pmiServer != null) {
            // The start time is set in createRequest only when pmiServer exists. It is read after
            // invoke returns, so a start of 1000 ms and a return at 1040 ms reports 40, which
            // covers marshalling and the round trip.
            long afterMarshal = System.currentTimeMillis();
            pmiServer.postRequestMarshalling(afterMarshal - request.getMarshalStartTime());
        }

        // If the reply is oneway, just return
        if (request.isOneWay()) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:816", "one-way");
            ((ClientRequestImpl) output).releaseBuffer();
            return null;
        }
        if (response.isSystemException()) {
            SystemException se = response.getSystemException();
            ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:829", "Received SystemException ", se);
            // The UnknownExceptionInfo context carries the marshalled Java throwable of an
            // UnknownException. It is read and rethrown wrapped in UnknownException. If it cannot
            // be read, the original system exception is thrown instead.
            ServiceContext serviceContext = response.getServiceContext(UnknownExceptionInfo.value);
            if (serviceContext != null) {
                byte[] data = serviceContext.getContextData();
                Connection conn = null;
                try {
                    conn = ((IIOPInputStream) response).getConnection();
                } catch (Throwable t) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:846", "Caught Throwable ",
                            t);
                    if (t instanceof ThreadDeath)
                        throw (ThreadDeath) t;
                }
                // The context data is its own CDR encapsulation: a stream is built over it with
                // the reply's connection (null if that lookup failed) and the reply's GIOP
                // version, and the endian flag is read before the value.
                CDRInputStream ins = com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB) orb, data, data.length, conn);
                ((com.ibm.rmi.iiop.CDRInputStream) ins).setGIOPVersion(response.getGIOPMajor(), response.getGIOPMinor(), true);
                ins.consumeEndian();
                Throwable t = null;
                try {
                    t = (Throwable) ins.read_value();
                    if (t != null)
                        ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:871",
                                "Throwable from UnknownExceptionInfo ", t);
                    // carry the system exception's message over to the unmarshalled throwable
                    String m = se.getMessage();
                    // A null or empty message is skipped, so the throwable keeps its own message.
                    if ((m != null) && (0 < m.length())) {
                        setDetailMessage(t, m);
                    }
                } catch (ThreadDeath e) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:888", "Caught ThreadDeath", e);
                    throw e;
                } catch (Throwable tt) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:896", "Caught Throwable ",
                            tt);
                    throw se;
                }
                // The throwable from the context is wrapped even when read_value returned null.
                throw new UnknownException(t);
            } else if ((se instanceof MARSHAL) && (se.minor == 0) && (suidRetry < 2)) {
                // A MARSHAL with minor code 0 is remarshalled once when the partner's version
                // calls for old repository ids, moving suidRetry from 0 to 1. Any other outcome
                // sets suidRetry to 2 and ends this retry for the delegate.
                PartnerVersion partnerVersion = null;
                try {
                    // The connection serves as the PartnerVersion; if it cannot be obtained, the
                    // retry is switched off for good.
                    partnerVersion = ((IIOPInputStream) response).getConnection();
                } catch (Exception e) {
                    ORBRas.orbTrcLogger.exception(4104L, traceThis, "invoke:921", e);
                    suidRetry = 2;
                }
                if (partnerVersion != null) {
                    if ((suidRetry == 0) && PartnerVersionUtil.useOldRepID(partnerVersion.getPartnerMajor(), partnerVersion.getPartnerMinor())) {
                        suidRetry = 1;
                        throw new RemarshalException();
                    } else
                        suidRetry = 2;
                }
            }
            // Also reached when the MARSHAL retry does not apply or has been used up.
            throw se;
        }
        // The id is taken from the reply, and the reply stream is passed on so the stub can read
        // the exception body.
        if (response.isUserException())
            throw new ApplicationException(response.peekUserExceptionId(), (org.omg.CORBA.portable.InputStream) response);
        else if (response.isLocationForward())
            throw new RemarshalException();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:949");
        ((ClientRequestImpl) output).releaseBuffer();
        return (org.omg.CORBA.portable.InputStream) response;
    }

    /**
     * Writes Throwable's private detailMessage by reflection inside doPrivileged and restores the
     * field's accessible flag afterward. Any failure, such as a refused access or a null
     * throwable, is traced and ignored, and the throwable keeps its old message.
     */
    private void setDetailMessage(final Throwable th, final String newMessage) {
        AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        try {
                            Class t = Throwable.class;
                            Field f = t.getDeclaredField("detailMessage");
                            boolean a = f.isAccessible();
                            f.setAccessible(true);
                            f.set(th, newMessage);
                            f.setAccessible(a);
                        } catch (Exception e) {
                            ORBRas.orbTrcLogger.trace(4104L, traceThis, "setDetailMessage:975", "Caught Exception ", e);
                        }
                        return null;
                    }
                });
        return;
    }

    private void intercept(ClientRequest req, final ClientResponse response, Throwable throwable) throws ForwardRequest {
        // Runs the client receive interception points for this reply, then rethrows the pending
        // throwable or the last one an interceptor threw in its place; with no client interceptors
        // only the rethrow happens.
        InterceptorManager manager = (InterceptorManager) orb.getInterceptorManager();

        if (manager.haveClientInterceptors()) {
            ClientRequestInfoImpl info = ((ClientRequestImpl) req).getClientRequestInfo();

            // The reply may be null when sending failed.
            info.setReply(response);

            Throwable cause = throwable;

            // Run the interceptors until none of them throws; an exception thrown by
            // an interceptor becomes the new cause and the pending exception.
            while (true) {
                //
                // Discover the "cause" from the reply when nothing was thrown
                //
                if (cause == null && response != null) {
                    if (response.isSystemException()) {
                        cause = response.getSystemException();
                    } else if (response.isUserException()) {
                        // A user-exception reply is represented only by this empty placeholder,
                        // which routes it to receive_exception and feeds the completion rule
                        // below; it is never rethrown, because throwable is not set from it.
                        cause = new UserException() {};
                    }
                }

                try {
                    if (cause == null) {
                        if (response != null && response.isLocationForward()) {
                            // A forwarding reply clears the info's forward target, while a
                            // ForwardRequest below passes its forward object.
                            info.setLocationForward(null);
                            manager.iterateReceiveOther(info);
                        } else if (req.isOneWay()) {
                            // For purposes of completion, receive_other translates well onto
                            // SEND_NO (oneway).
                            manager.iterateReceiveOther(info);
                        } else {
                            manager.iterateReceiveReply(info);
                        }
                    } else if (cause instanceof ForwardRequest) {
                        // For purposes of completion, receive_other translates well onto
                        // SEND_NO (ForwardRequest).
                        info.setLocationForward(((ForwardRequest) cause).forward);
                        manager.iterateReceiveOther(info);
                    } else {
                        info.setException(cause);
                        manager.iterateReceiveException(info);
                    }
                    // The loop ends after the first pass in which no interceptor throws.
                    break;
                } catch (Throwable t) {
                    // An interceptor's system exception takes the completion status of the
                    // exception it replaces, or COMPLETED_YES when it replaces a user exception.
                    // The next pass then reruns the interception point with it as the cause.
                    if (cause != null && t instanceof SystemException) {
                        if (cause instanceof SystemException) {
                            ((SystemException) t).completed = ((SystemException) cause).completed;
                        } else if (cause instanceof UserException) {
                            // A user exception means the operation completed; mark the
                            // interceptor's system exception as completed_yes.
                            ((SystemException) t).completed = CompletionStatus.COMPLETED_YES;
                        }
                    }
                    // keep most recently thrown throwable
                    cause = t;
                    // throwable follows the newest interceptor throwable, so that is what gets
                    // rethrown below.
                    throwable = t;
                }
            }
        }

        //
        // Rethrow the pending exception
        //
        if (throwable != null) {
            // RuntimeExceptions, system exceptions among them, and ForwardRequest are rethrown
            // unchanged; any other checked throwable becomes UNKNOWN with COMPLETED_MAYBE and the
            // original message.
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            } else if (throwable instanceof ForwardRequest) {
                throw (ForwardRequest) throwable;
            } else {
                ORBRas.orbTrcLogger.trace(4104L, traceThis, "intercept:1067", throwable.toString(), throwable);

                throw new org.omg.CORBA.UNKNOWN("Unexpected exception found while rethrowing pending exception after processing client-side response interceptor: "
                        + throwable.getMessage(),
                        1229127331,
                        CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    /**
     * Handle service contexts received in a response.
     * 
     * The codebase reference and the partner ORB version are recorded on the
     * connection. Nothing is done when the channel framework owns the connection.
     */
    public final void consumeServiceContexts(ClientResponse resp) {
        ServiceContext[] contexts = resp.getServiceContextList();

        // As elsewhere in this class, the reply is expected to be an IIOPInputStream, whose
        // connection may be null.
        Connection conn = ((IIOPInputStream) resp).getConnection();
        if ((conn != null) && orb.useChannelFramework())
            // Channel framework handles any contexts sent on this
            // connection, so we don't need to do anything.
            return;

        // Ids other than the two below are ignored. Without a connection the codebase data is not
        // used, and the version data is still parsed but dropped.
        for (int i = 0; i < contexts.length; i++) {
            switch (contexts[i].getId()) {
                case SendingContextRunTime.value:
                    // Codebase reference of the sending context
                    byte[] cs_bytes = contexts[i].getContextData();
                    if (conn != null) {
                        conn.setCodeBaseRefByteArray(cs_bytes);
                    }
                    break;

                // The version context's data is its own encapsulation: an endian flag, a ushort
                // extended value, then a ulong whose major and minor parts are split out by
                // PartnerVersionUtil.
                case 1229081874:
                    byte[] ver_bytes = contexts[i].getContextData();
                    CDRInputStream ver_in = orb.newInputStream(ver_bytes, ver_bytes.length);
                    ver_in.consumeEndian();

                    short extended = ver_in.read_ushort();

                    int packed = ver_in.read_ulong();
                    short major = PartnerVersionUtil.unpackMajor(packed);
                    short minor = PartnerVersionUtil.unpackMinor(packed);

                    if (conn != null) {
                        // A packed version of zero denotes a 1.1 partner
                        if (packed == 0x0) {
                            conn.setPartnerVersion(PartnerVersionUtil.getORB11(), // Magic value representing 1.1 ver
                                                  (short) 0x0,
                                                  extended);
                        } else {
                            conn.setPartnerVersion(major, minor, extended);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /** {@inheritDoc} */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        // Stub path with no DII Request; target selection is the same as in the four-argument
        // form.
        return createRequest(self, operation, responseExpected, null);
    }

    /**
     * Picks the WLM or the plain path and turns any Exception into a null result, so the caller
     * can retry once with the initial IOR. The failure is kept in initial_Cause, where a TRANSIENT
     * leaves only its cause and is skipped entirely if it has none.
     */
    private ClientRequest createRequest(org.omg.CORBA.Object self, IOR targetIOR, String operation, boolean responseExpected, Request rr, boolean restart) {
        ClientRequest result = null;
        try {
            if (WLMClient != null)
                result = _createRequest_WLM(self, targetIOR, operation, responseExpected, rr, restart);
            else
                result = _createRequest(self, targetIOR, operation, responseExpected, rr);
        } catch (Exception ex) {
            Trc.warn(ex.toString(), " for ", targetIOR, CLASS, "createRequest:1193");
            if (ex instanceof TRANSIENT) {
                Throwable cause = ex.getCause();
                if (cause != null) {
                    initial_Cause = cause;
                }
            } else {
                initial_Cause = ex;
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected, Request rr) {
        // Starts from locatedIOR unless a request parked by invoke exists for this thread. In that
        // case its retry IOR and retry count are taken over, and the call counts as remarshaled,
        // so WLM keeps its current target.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "createRequest:1243",
                    (self == null ? null : self.getClass()), operation);

        int oldRetryCount = 0;
        IOR targetIOR = this.locatedIOR;
        boolean remarshaled = false;
        // Removing the entry means a parked request is resumed at most once.
        ClientRequest pendingClientRequest = (ClientRequest) threadCache.remove(Thread.currentThread());

        if (pendingClientRequest != null) {
            // Resume a request that was remarshalled on this thread
            oldRetryCount = pendingClientRequest.getRetryCount();

            // The targetIOR is cached in the same instance
            targetIOR = pendingClientRequest.getRetryIOR();

            remarshaled = true;
        }

        ClientRequest clientRequest = createRequest(self, targetIOR, operation, responseExpected, rr, remarshaled);
        // once only
        if (clientRequest == null) {
            // Second attempt with the initial IOR, for when the forwarded, located or WLM target
            // could not be used.
            Trc.info("retry with ior ", ior, CLASS, "createRequest:1270");
            clientRequest = createRequest(self, ior, operation, responseExpected, rr, remarshaled);
        }
        // Both attempts failed, so the caller gets a TRANSIENT with COMPLETED_NO and the last
        // recorded failure as its cause.
        if (clientRequest == null) {
            TRANSIENT ex = new TRANSIENT("initial and forwarded IOR inaccessible",
                    1229127175,
                    CompletionStatus.COMPLETED_NO);
            if (initial_Cause != null)
                ex.initCause(initial_Cause);
            throw ex;
        }
        // A fresh request gets 0, and a resumed one keeps its count, so the retry limit in invoke
        // covers the whole call across remarshals.
        clientRequest.setRetryCount(oldRetryCount);
        // The start time is only needed for the PMI interval that invoke(self, output) reports.
        if (pmiServer != null)
            clientRequest.setMarshalStartTime(System.currentTimeMillis());

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "createRequest:1297");
        return clientRequest;
    }

    public final void releaseReply(ClientResponse in, String operation, Exception pending)
            throws WrongTransaction, SystemException {
        // Nothing is released here; invoke(self, output) releases the request buffer on its
        // one-way and normal-reply paths.
        return;
    }

    public final void releaseReply(org.omg.CORBA.Object self, org.omg.CORBA.portable.InputStream input) {
    }

    /** {@inheritDoc} */
    public final boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "is_equivalent:1351",
                    (self == null ? null : self.getClass()), (other == null ? null : other.getClass()));
        ClientSubcontract subcontract = null;

        // A null reference is never equivalent.
        if (other == null) {

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1360", "false");

            return false;
        }
        ObjectImpl otherObjImpl;

        // A dynamic stub is unwrapped to its stub to reach the delegate; any other object has to
        // be an ObjectImpl, or the cast fails.
        if (other instanceof com.ibm.CORBA.iiop.DynamicStub) {
            otherObjImpl = ((DynamicStub) other).getStub();
        } else {
            // For static stub, cast will succeed
            otherObjImpl = (ObjectImpl) other;
        }

        subcontract = (ClientSubcontract) otherObjImpl._get_delegate();

        // The same delegate instance is equivalent without comparing IORs.
        if (subcontract == this) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1376", "true");

            return true;

        } else if (!(subcontract instanceof ClientDelegate)) {

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1384", "false");

            // A delegate of another kind is never treated as equivalent.
            return false;

        } else {

            // Compares this delegate's initial IOR with the other's initial IOR from marshal(),
            // not the located or WLM targets.
            boolean b = ior.isEquivalent(subcontract.marshal());
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1393", String.valueOf(b));

            return b;
        }
    }

    /** {@inheritDoc} */
    public final int hash(org.omg.CORBA.Object self, int maximum) {
        // Reduces the stringified initial IOR's hash into 0..maximum. A negative maximum counts as
        // 0 and gives 0; for example a hashCode of -7 with maximum 4 becomes 7, and 7 % 5 is 2.
        int hashValue = ior.stringify().hashCode();
        if (maximum < 0)
            maximum = 0;
        if (hashValue < 0)
            hashValue = -hashValue;
        return hashValue % (maximum + 1);
    }

    /** {@inheritDoc} */
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        // The same object is handed back and nothing is counted, which matches release doing
        // nothing.
        return self;
    }

    /** {@inheritDoc} */
    public final void release(org.omg.CORBA.Object self) {
    }

    /** {@inheritDoc} */
    public final Request create_request(org.omg.CORBA.Object self, Context ctx,
            String operation,
            NVList arg_list,
            NamedValue result) {

        // The DII request gets no exception list and no context list.
        return new RequestImpl(orb, self, ctx, operation, arg_list, result, null, null);
    }

    /** {@inheritDoc} */
    public Request request(org.omg.CORBA.Object self, String operation) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "request:1484",
                    (self == null ? null : self.getClass()), operation);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "request:1490");
        // The DII request carries only the target and the operation name.
        return new RequestImpl(orb, self, null, operation, null, null, null, null);
    }

    /** {@inheritDoc} */
    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    public final Request create_request(org.omg.CORBA.Object self, Context ctx,
            String operation,
            NVList arg_list,
            NamedValue result,
            ExceptionList exceptions,
            ContextList contexts) {

        return new RequestImpl(orb, self, ctx, operation, arg_list, result, exceptions, contexts);
    }

    /** {@inheritDoc} */
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "get_interface_def:1548",
                    (self == null ? null : self.getClass()));

        ClientRequest clientRequest = null;
        ClientResponse response = null;

        while (true) {
            // The third argument is false for two-way calls, matching request(), which passes the
            // inverse of responseExpected to createRequest.
            clientRequest = createRequest(self, "_interface", false);
            try {
                response = invoke(clientRequest);
                // A system exception in the reply goes to the caller; otherwise the reply body is
                // the interface object reference.
                if (response.isSystemException())
                    throw response.getSystemException();
                else {

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, traceThis, "get_interface_def:1564");

                    return response.read_Object();
                }
            } catch (RemarshalException rxe) {
                // Retry with a newly created request
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "get_interface_def:1572",
                            rxe.toString());
                // A remarshal starts over with a new request, which picks up the retry target
                // parked by invoke.
                continue;
            }
        }
    }

    protected final boolean is_a_byRepid(org.omg.CORBA.Object self, String repositoryId) {
        // A purely local check against the IOR's type id and the stub's _ids, with no remote call.
        ObjectImpl selfImpl = (ObjectImpl) self;
        String[] sRepids = selfImpl._ids();

        if (repositoryId.equals(ior.getTypeId()))
            return true;
        for (int i = 0; i < sRepids.length; i++)
            if (repositoryId.equals(sRepids[i]))
                return true;
        return false;
    }

    /** {@inheritDoc} */
    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "is_a:1611", repositoryId,
                    (self == null ? null : self.getClass()));
        // The local check comes first; only a miss costs a server call, and even that may be
        // answered from the cache.
        if (is_a_byRepid(self, repositoryId)) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_a:1621", "true");
            return true;
        }

        boolean b = is_a_byServer(self, repositoryId);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_a:1629", String.valueOf(b));
        return b;
    }

    protected final boolean is_a_byServer(org.omg.CORBA.Object self, String repositoryId) {
        // isACache is static and shared by all delegates, so a repository id has one index
        // everywhere, while the true and false index arrays belong to this instance and hold
        // answers for this object only.
        int cacheValue = -1;

        /**
         * At this point, we know we have a different Repository Id from our own. So, we
         * locate its possible occurrence in the Vector of Repository Ids queried so far.
         */
        cacheValue = isACache.indexOf(repositoryId);

        /** Now let's see if the cacheValue is something we already know about */
        if (cacheValue > -1) {
            /** The Repository Id is already in the cache, so now look into the counts */
            for (int i = 0; i < numTrues; i++) {
                if (cacheValue == isATrues[i]) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, traceThis, "is_a_byServer:1651", "cached true");
                    return true;
                }
            }

            for (int i = 0; i < numFalses; i++) {
                if (cacheValue == isAFalses[i]) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, traceThis, "is_a_byServer:1661", "cached false");
                    return false;
                }
            }
        }

        /**
         * Either cacheValue > -1 and no cached hit was found in the Count arrays or
         * cacheValue == -1
         * 
         * Either way, there wasn't a cached hit so we go to the server to find the truth.
         */

        ClientRequest clientRequest = createRequest(self, "_is_a", false);
        // The repository id is the only argument of _is_a.
        clientRequest.write_string(repositoryId);

        try {
            ClientResponse response = invoke(clientRequest);
            if (response.isSystemException()) {
                throw response.getSystemException();
            }
            boolean result = response.read_boolean();
            // cacheValue is still -1 when the id was never cached, which tells
            // addDestStringToCache to append it.
            addDestStringToCache(repositoryId, result, cacheValue);
            return result;
        } catch (RemarshalException rxe) {
            // Start over with a newly created request
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "is_a_byServer:1689", rxe.toString());
            // After a remarshal the whole check restarts through is_a, so the local match and the
            // cache are tried again.
            return is_a(self, repositoryId);
        }
    }

    private void addDestStringToCache(String reposId, boolean result, int cacheValue) {
        // A repository id not cached yet is appended, and its new index is recorded; the lock
        // keeps another thread's append from coming between the two.
        if (cacheValue == -1) {
            synchronized (isACache) {
                isACache.addElement(reposId);
                // The index is read inside the same lock as the append, so it points at this id
                // even while other threads are appending.
                cacheValue = isACache.size() - 1;
            }
        }

        if (result) {
            synchronized (syncObjectTrue) {
                if (numTrues == isATrues.length) {
                    // A full array grows by half plus one: 10 slots become 16, then 25.
                    int[] temp = new int[(numTrues * 3 / 2) + 1];
                    System.arraycopy(isATrues, 0, temp, 0, isATrues.length);
                    isATrues = temp;
                }
                isATrues[numTrues++] = cacheValue;
            }
        } else { // result == false
            synchronized (syncObjectFalse) {
                if (numFalses == isAFalses.length) {
                    int[] temp = new int[(numFalses * 3 / 2) + 1];
                    System.arraycopy(isAFalses, 0, temp, 0, isAFalses.length);
                    isAFalses = temp;
                }
                isAFalses[numFalses++] = cacheValue;
            }
        }
    }

    /** {@inheritDoc} */
    public boolean non_existent(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "non_existent:1749",
                    (self == null ? null : self.getClass()));
        ClientRequest clientRequest = null;
        ClientResponse response = null;

        while (true) {
            try {
                // OBJECT_NOT_EXIST and OBJ_ADAPTER both mean the object does not exist, whether
                // they come back in the reply or are thrown by invoke; other system exceptions
                // propagate, and a normal reply is read as a boolean.
                clientRequest = createRequest(self, "_non_existent", false);
                response = invoke(clientRequest);
                if (response.isSystemException()) {
                    SystemException e = response.getSystemException();
                    if (e instanceof OBJECT_NOT_EXIST) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1765",
                                    e.toString());
                        return true;
                    } else if (e instanceof OBJ_ADAPTER) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1775",
                                    e.toString());
                        return true;
                    } else {
                        ORBRas.orbTrcLogger.exception(4104L, traceThis, "non_existent:1783", e);
                        throw e;
                    }
                } else {
                    boolean b = response.read_boolean();
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, traceThis, "non_existent:1793", String.valueOf(b));
                    return b;
                }
            } catch (RemarshalException rxe) {
                // Retry with a newly created request
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1802", rxe.toString());
                // A remarshal starts over with a new request.
                continue;
            } catch (SystemException exception) {
                if (exception instanceof OBJECT_NOT_EXIST) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1820",
                                exception.toString());
                    return true;
                } else if (exception instanceof OBJ_ADAPTER) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1830",
                                exception.toString());
                    return true;
                } else {
                    ORBRas.orbTrcLogger.exception(4104L, traceThis, "non_existent:1838", exception);
                    throw exception;
                }
            }
        }
    }

    /** {@inheritDoc} */
    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "request:1877",
                    operation,
                    self == null ? null : self.getClass());
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "request:1884");
        // createRequest gets the inverse of responseExpected, matching the false passed by the
        // two-way calls in this class.
        return (org.omg.CORBA.portable.OutputStream) createRequest(self, operation, !responseExpected);
    }

    /** {@inheritDoc} */
    public boolean is_local(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "is_local:1909",
                    (self == null ? null : self.getClass()));
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_local:1916", "false");
        // Every object is reported as remote.
        return false;
    }

    /** {@inheritDoc} */
    public boolean isClientCallback() {
        // Always false for this delegate.
        return false;
    }

    /** {@inheritDoc} */
    public final String get_codebase(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "get_codebase:1946",
                    (self == null ? null : self.getClass()));
        String codebaseStr = null;

        // The codebase comes from the initial IOR; the result is null when there is no IOR or it
        // carries none.
        if (ior != null) {
            codebaseStr = ior.getCodebase();
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "get_codebase:1959", codebaseStr);
        return codebaseStr;
    }
    // End of org.omg.CORBA.portable.Delegate methods !!!

    /**
     * Return the object stringification of the initial reference
     */
    public final String toString() {
        // Unlike traceThis, which keeps Object's default form, this gives the stringified initial
        // IOR, or null when there is none.
        if (ior != null)
            return ior.stringify();
        return null;
    }

    /**
     * Runs on the delegate's lock, and the flag is checked again inside it, so a thread that
     * waited while another thread located just gets its own target back. isDirect becomes true
     * when the located IOR is equivalent to the target, and needLocateRequest is cleared so no
     * further locate runs until someone sets it again.
     */
    private final synchronized IOR locate(ClientGIOP clientGIOP, IOR targetIOR) {
        if (needLocateRequest) {
            isDirect = false;
            locatedIOR = clientGIOP.locate(targetIOR, this);
            isDirect = targetIOR.isEquivalent(locatedIOR);
            needLocateRequest = false;
            return locatedIOR;
        }
        return targetIOR;
    }

    private final ClientRequest _createRequest(org.omg.CORBA.Object self,
            IOR targetIOR,
            String operation,
            boolean responseExpected,
            Request rr) {
        // Makes up to requestRetriesCount + 1 attempts: with a count of 2, failures runs 0, 1, 2,
        // and on the last pass a retryable failure is thrown because failures < count no longer
        // holds. A negative count skips the loop and ends in the INTERNAL below.
        ClientGIOP clientGIOP = orb.getClientGIOP();
        // retry up to requestRetriesCount times while the failure is retryable
        for (int failures = 0; failures <= requestRetriesCount; failures++) {
            try {
                if (needLocateRequest)
                    targetIOR = locate(clientGIOP, targetIOR);
                return clientGIOP.createRequest(targetIOR,
                        operation,
                        responseExpected,
                        self,
                        this,
                        rr);
            } catch (RuntimeException ex) {
                if ((failures < requestRetriesCount) && exceptionIsRetryable(ex)) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "_createRequest:2019",
                                ex.toString());
                    // Before a retry the target is located again, unless isDirect showed the
                    // located IOR equals it.
                    needLocateRequest = isDirect ? false : orb.getLocateRequest();
                    if (requestRetriesDelay > 0) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "_createRequest:2028",
                                    "Sleeping: Delay(" + requestRetriesDelay + ")");
                        _CDSleep(requestRetriesDelay);
                    }
                } else {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exception(4104L, traceThis, "_createRequest:2040", ex);
                    throw ex;
                }
            }
        }
        SystemException ex = new org.omg.CORBA.INTERNAL("Reached unreachable code: requestRetriesCount=" + requestRetriesCount);
        ORBRas.orbTrcLogger.exception(4104L, traceThis, "_createRequest:2053", ex);
        throw ex;
    }

    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self,
            IOR initialIOR,
            String operation,
            boolean responseExpected,
            Request rr,
            boolean remarshaled) {
        if (Trc.enabled())
            Trc.begin2("operation=", operation, "targetIOR=", initialIOR.stringify(), CLASS, "_createRequest_WLM:2065");

        ClientRequest result = null;
        SystemException lastex = null;
        ClientGIOP clientGIOP = orb.getClientGIOP();
        // Unless a remarshal is being resumed, WLM picks the next target from piCurrent's IOR, or
        // from locatedIOR when piCurrent has none, and the pick is stored back. A remarshaled
        // request keeps piCurrent's IOR, and a null falls back to the IOR the caller passed.
        IOR targetIOR = piCurrent.getIOR(this);
        if (!remarshaled) {
            if (targetIOR != null) {
                targetIOR = WLMClient.getNextTarget(this, targetIOR);
            } else {
                targetIOR = WLMClient.getNextTarget(this, locatedIOR);
            }
            piCurrent.setIOR(this, targetIOR);
        }
        if (targetIOR == null)
            targetIOR = initialIOR;

        // REQUEST tries to build the request, and any SystemException moves to HANDLE_EXCEPTION,
        // which asks WLM for another target. The loop stops when a request is built or WLM has no
        // target left.
        int state = REQUEST;
        while (state != END) {
            switch (state) {
                case REQUEST:
                    try {
                        result = clientGIOP.createRequest(targetIOR, operation, responseExpected, self, this, rr);
                        lastex = null;
                        state = END;
                    } catch (SystemException exc) {
                        lastex = exc;
                        state = HANDLE_EXCEPTION;
                    }
                    break;
                case HANDLE_EXCEPTION:
                    IOR failedIOR = targetIOR;
                    try {
                        // targetIOR is nulled first so that, if handleRemoteException throws, the
                        // catch knows no new target came back and stops.
                        targetIOR = null;
                        targetIOR = WLMClient.handleRemoteException(this, failedIOR, lastex);
                        if (targetIOR == null) {
                            state = END;
                        } else {
                            // A new target is located when the ORB asks for locate requests and
                            // isDirect is false, and the result is recorded both as locatedIOR and
                            // in piCurrent.
                            needLocateRequest = isDirect ? false : orb.getLocateRequest();
                            if (needLocateRequest) {
                                targetIOR = locate(clientGIOP, targetIOR);
                                locatedIOR = targetIOR;
                            }
                            piCurrent.setIOR(this, targetIOR);
                            state = REQUEST;
                        }
                    } catch (SystemException exc) {
                        lastex = exc;
                        // WLM found no new target: give up, otherwise let WLM handle the new failure
                        if (targetIOR == null) {
                            state = END;
                        } else {
                            state = HANDLE_EXCEPTION;
                        }
                    }
                    break;
                default:
            }
        }
        // The exception is thrown only when no request was built; the private createRequest
        // catches it and records it for the TRANSIENT.
        if ((result == null) && (lastex != null))
            throw lastex;

        Trc.complete("operation=", operation, CLASS, "_createRequest_WLM:2137");

        return result;
    }

    /**
     * Used between retries by invoke and _createRequest; it blocks the calling thread for sleepInt
     * milliseconds.
     */
    private void _CDSleep(int sleepInt) {
        try {
            // An interrupt cuts the delay short and stays set for the caller to see.
            Thread.sleep(sleepInt);
        } catch (InterruptedException e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "_CDSleep:2157", "Interrupted Sleep",
                        e.toString());
            Thread.currentThread().interrupt();
        }
    }

    // Only system exceptions that did not complete and that signal a
    // COMM_FAILURE, TRANSIENT or NO_RESOURCES condition are retried.
    private static boolean exceptionIsRetryable(RuntimeException ex) {
        // Both retry paths, failed replies in invoke and failed creation in _createRequest, use
        // this test. COMPLETED_MAYBE and COMPLETED_YES failures are never retried here.
        return (ex instanceof SystemException)
                && (((SystemException) ex).completed == CompletionStatus.COMPLETED_NO)
                && ((ex instanceof COMM_FAILURE)
                        || (ex instanceof TRANSIENT)
                || (ex instanceof NO_RESOURCES));
    }
}
