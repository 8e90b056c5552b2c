package com.ibm.rmi.corba;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Registers and resolves the ORB's initial references. References not
 * registered with this ORB are looked up remotely: at the URL given for
 * the name with -ORBInitRef name=URL, under -ORBDefaultInitRef, or at the
 * bootstrap host and port.
 */
public class InitialReferenceClient {

    private final ORB orb;

    /** The references registered with this ORB, in registration order. */
    private final Map<String, org.omg.CORBA.Object> references =
        new LinkedHashMap<String, org.omg.CORBA.Object>();

    /** The URLs given by -ORBInitRef, by name. */
    protected final Map<String, String> initRefs = new HashMap<String, String>();

    /** The URL given by -ORBDefaultInitRef, or null. */
    protected String defaultInitRef;

    /** The URL of the initial references of com.ibm.CORBA.InitialReferencesURL. */
    private URL servicesURL;

    public InitialReferenceClient(ORB orb) {
        this.orb = orb;
    }

    /**
     * Registers an initial reference.
     *
     * @throws InvalidName if the name is empty or already registered
     */
    public synchronized void register_initial_reference(String name, org.omg.CORBA.Object obj)
        throws InvalidName {
        if (name == null || name.length() == 0) {
            throw new InvalidName("empty name");
        }
        if (obj == null) {
            throw new BAD_PARAM("null reference for " + name, 1330446360,
                                CompletionStatus.COMPLETED_NO);
        }
        if (references.containsKey(name)) {
            throw new InvalidName(name + " is already registered");
        }
        references.put(name, obj);
    }

    /**
     * Resolves a reference registered with this ORB.
     *
     * @throws InvalidName if there is none of that name
     */
    public synchronized org.omg.CORBA.Object resolve_initial_references(String name)
        throws InvalidName {
        org.omg.CORBA.Object obj = references.get(name);
        if (obj == null) {
            throw new InvalidName(name);
        }
        return obj;
    }

    /**
     * @return the names of the references registered with this ORB
     */
    public synchronized String[] list_initial_services() {
        return references.keySet().toArray(new String[references.size()]);
    }

    /**
     * Takes -ORBInitRef name=URL and -ORBDefaultInitRef URL from the ORB's
     * arguments.
     */
    public synchronized void setDefaultRefs(String[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-ORBInitRef".equals(args[i])) {
                addInitRef(args[++i]);
            } else if ("-ORBDefaultInitRef".equals(args[i])) {
                defaultInitRef = args[++i];
            }
        }
    }

    /**
     * Takes org.omg.CORBA.ORBInitRef.&lt;name&gt;=URL and
     * org.omg.CORBA.ORBDefaultInitRef=URL from the ORB.init properties.
     */
    public synchronized void setDefaultRefsFromProperties(Properties props) {
        if (props == null) {
            return;
        }
        String prefix = "org.omg.CORBA.ORBInitRef.";
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix)) {
                initRefs.put(key.substring(prefix.length()), props.getProperty(key));
            }
        }
        String dflt = props.getProperty("org.omg.CORBA.ORBDefaultInitRef");
        if (dflt != null) {
            defaultInitRef = dflt;
        }
    }

    private void addInitRef(String nameAndURL) {
        int eq = nameAndURL.indexOf('=');
        if (eq <= 0) {
            throw new BAD_PARAM("-ORBInitRef " + nameAndURL + ": expected name=URL",
                                1330446346, CompletionStatus.COMPLETED_NO);
        }
        initRefs.put(nameAndURL.substring(0, eq), nameAndURL.substring(eq + 1));
    }

    public synchronized URL getServicesURL() {
        return servicesURL;
    }

    public synchronized void setServicesURL(URL url) {
        servicesURL = url;
    }

    // filled by: Remote invocation over IIOP: GIOP messages, connections, reader threads, dispatch, bootstrap, example
    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] hostPort) throws InvalidName { throw new NO_IMPLEMENT(); }
    public String[] list_initial_services_remote(String[] hostPort) { throw new NO_IMPLEMENT(); }
}
