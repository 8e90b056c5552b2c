package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.ForwardRequestWrapper;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * The server subcontract of the POA: it dispatches a request to the
 * servant active in the POA under the object id of its key, or else to the
 * one the POA's servant manager or default servant gives, as the POA's
 * manager and thread policy allow, with the request as the POACurrent.
 */
public class POASubcontract implements ServerSubcontract {

    private final ORB orb;

    public POASubcontract(ORB orb) {
        this.orb = orb;
    }

    private Object[] target(ObjectKey key) {
        // The result is null, or holds the POAImpl first and the object id bytes second.
        return POAImpl.target(orb, (com.ibm.rmi.ObjectKey) key, true);
    }

    private static OBJECT_NOT_EXIST notExist(ObjectKey key) {
        return new OBJECT_NOT_EXIST("No active object for " + key, 1330446338,
                                    CompletionStatus.COMPLETED_NO);
    }

    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestReader reader = (ServerRequestReader) request;
        Object[] t = target(reader.getObjectKeyObject());
        if (t == null) {
            return reader.createSystemExceptionResponse(notExist(reader.getObjectKeyObject()));
        }
        POAImpl poa = (POAImpl) t[0];
        // A refused request is never counted, so exit() must not run for it; the refusal goes back
        // as a reply.
        try {
            poa.manager.enter();
        } catch (SystemException e) {
            return reader.createSystemExceptionResponse(e);
        }
        try {
            if (poa.singleThread == null) {
                return serve(reader, poa, (byte[]) t[1]);
            }
            // Requests to a single-threaded POA are serialized on this lock, which is taken only
            // after enter() has let them through.
            synchronized (poa.singleThread) {
                return serve(reader, poa, (byte[]) t[1]);
            }
        } finally {
            // Runs even when serve throws, so a manager waiting for completion is released.
            poa.manager.exit();
        }
    }

    private ServerResponse serve(ServerRequestReader reader, POAImpl poa, byte[] oid) {
        // Pushed before the lookup, so a servant manager can see the POACurrent; the servant slot
        // is filled once it is known.
        POACurrent.push(poa, oid, null);
        try {
            // The same holder goes to both lookup and postinvoke, so both see the same cookie.
            CookieHolder cookie = new CookieHolder();
            Servant servant = poa.servant(oid);
            if (servant == null) {
                servant = poa.servant(oid, reader.getOperation(), cookie);
            }
            if (servant == null) {
                return reader.createSystemExceptionResponse(notExist(reader.getObjectKeyObject()));
            }
            POACurrent.current()[2] = servant;
            try {
                return reader.invoke(servant);
            } finally {
                // Runs whether invoke returns or throws, but only once a servant was found.
                poa.postinvoke(oid, reader.getOperation(), cookie, servant);
            }
        } catch (ForwardRequest e) {
            // Thrown rather than returned, so the finally blocks in serve and dispatch still pop
            // the POACurrent and call exit().
            throw new ForwardRequestWrapper(
                new org.omg.PortableInterceptor.ForwardRequest(e.forward_reference));
        } catch (SystemException e) {
            return reader.createSystemExceptionResponse(e);
        } finally {
            // Keeps the POACurrent stack balanced on every path.
            POACurrent.pop();
        }
    }

    /**
     * @return null when a request to the object reaches a servant here: an
     *         active one, the POA's servant manager or its default servant
     * @throws OBJECT_NOT_EXIST if it does not
     */
    public IOR locate(ObjectKey key) {
        Object[] t = target(key);
        POAImpl poa = t == null ? null : (POAImpl) t[0];
        // && binds tighter than ||: the object is missing when there is no POA, or when there is
        // no active servant, no servant manager and no default servant.
        if (poa == null || poa.servant((byte[]) t[1]) == null
            && poa.servantManager == null && poa.defaultServant == null) {
            throw notExist(key);
        }
        return null;
    }

    /**
     * @return null: a servant is not an object reference to hand out
     */
    public Object getServant(ObjectKey key) {
        return null;
    }

    public boolean isServantSupported() {
        return false;
    }

    public Object createObjref(UserKey key, org.omg.CORBA.Object servant, Profile profile) {
        // Always throws: the POA alone builds its references.
        throw new BAD_OPERATION("POA references are made by their POA", 1229126553,
                                CompletionStatus.COMPLETED_NO);
    }

    public void destroyObjref(org.omg.CORBA.Object servant) {
        throw new BAD_OPERATION("POA objects are deactivated by their POA", 1229126553,
                                CompletionStatus.COMPLETED_NO);
    }
}
