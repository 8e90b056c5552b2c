/*
 * Maps INS names to service references and acts as the server subcontract for object keys that are
 * such names. A key's bytes are read as ISO-8859-1 text and looked up in one synchronized map.
 * locate answers with the service's IOR, while dispatch answers by forwarding to the service. A
 * missing name becomes OBJECT_NOT_EXIST in both. Services enter only through registerService, and
 * createObjref refuses to make them.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.ForwardRequestWrapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The services published under INS names, which corbaloc: URLs name as
 * their object keys. It serves the object keys that are such names.
 */
public class INSRegistry implements ServerSubcontract {

    private final com.ibm.rmi.iiop.ORB orb;

    private final Map<String, org.omg.CORBA.Object> services =
        new HashMap<String, org.omg.CORBA.Object>();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public synchronized void registerService(String name, org.omg.CORBA.Object service) {
        // A later registration under the same name replaces the earlier service.
        services.put(name, service);
    }

    public synchronized Object getServant(ObjectKey key) {
        // ISO-8859-1 maps each byte to exactly one char, so any key byte sequence yields a string,
        // and ASCII names match their registered strings. The cast requires the key to be a
        // com.ibm.rmi.ObjectKey.
        return services.get(new String(((com.ibm.rmi.ObjectKey) key).getBytes(),
                                       StandardCharsets.ISO_8859_1));
    }

    public boolean isServantSupported() {
        return true;
    }

    /**
     * @return the IOR of the service the key names
     */
    public IOR locate(ObjectKey key) {
        org.omg.CORBA.Object service = (org.omg.CORBA.Object) getServant(key);
        if (service == null) {
            throw new OBJECT_NOT_EXIST("No INS service " + key, 1229126535,
                                       CompletionStatus.COMPLETED_NO);
        }
        return orb.objectToIOR(service);
    }

    /**
     * Services are published with their names, not made here.
     */
    public Object createObjref(UserKey key, org.omg.CORBA.Object servant, Profile profile) {
        throw new BAD_OPERATION("INS services are published by name", 1229126552,
                                CompletionStatus.COMPLETED_NO);
    }

    public synchronized void destroyObjref(org.omg.CORBA.Object servant) {
        // Compares by identity and removes every name bound to that object, so a service
        // registered under several names disappears from all of them.
        for (Iterator<org.omg.CORBA.Object> it = services.values().iterator(); it.hasNext();) {
            if (it.next() == servant) {
                it.remove();
            }
        }
    }

    /**
     * @return the names of the services
     */
    public synchronized String[] list() {
        // Returns a snapshot array; later registrations do not change it.
        return services.keySet().toArray(new String[services.size()]);
    }

    /**
     * A request to a service is forwarded to it.
     */
    public ServerResponse dispatch(ServerRequest request) {
        ObjectKey key = ((ServerRequestReader) request).getObjectKeyObject();
        org.omg.CORBA.Object service = (org.omg.CORBA.Object) getServant(key);
        if (service == null) {
            // A missing service becomes a system exception reply rather than an exception thrown
            // out of dispatch.
            return ((ServerRequestReader) request).createSystemExceptionResponse(
                new OBJECT_NOT_EXIST("No INS service " + key, 1229126535, CompletionStatus.COMPLETED_NO));
        }
        // No ServerResponse is built for a forward; the wrapper carries the service reference out
        // of dispatch as an unchecked throw.
        throw new ForwardRequestWrapper(new ForwardRequest(service));
    }
}
