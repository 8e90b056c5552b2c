package com.ibm.rmi.corba;

import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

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
        // An empty name raises InvalidName, while a null reference raises BAD_PARAM.
        if (name == null || name.length() == 0) {
            throw new InvalidName("empty name");
        }
        if (obj == null) {
            throw new BAD_PARAM("null reference for " + name, 1330446360,
                                CompletionStatus.COMPLETED_NO);
        }
        // A name cannot be rebound, and the first registration stays.
        if (references.containsKey(name)) {
            throw new InvalidName(name + " is already registered");
        }
        references.put(name, obj);
    }

    /**
     * Resolves a reference: one registered with this ORB, or else the
     * object at the name's -ORBInitRef URL, under -ORBDefaultInitRef, in
     * the file at InitialReferencesURL, or from the bootstrap server at the
     * ORB's bootstrap host and port.
     *
     * @throws InvalidName if none of them has the name
     */
    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        String url;
        // Only the map lookups hold the lock. The file read, string_to_object and the bootstrap
        // call run outside it, so a slow remote lookup does not block registration.
        synchronized (this) {
            org.omg.CORBA.Object obj = references.get(name);
            if (obj != null) {
                return obj;
            }
            url = initRefs.get(name);
            if (url == null && defaultInitRef != null) {
                // Under a corbaname default, the name is resolved in its naming context
                // ("corbaname::h" gives "corbaname::h#Foo"). Otherwise the name becomes the object
                // key ("corbaloc::h" gives "corbaloc::h/Foo").
                url = defaultInitRef + (defaultInitRef.startsWith("corbaname:") ? "#" : "/") + name;
            }
        }
        // The file is read only when neither -ORBInitRef nor a default applies. It is loaded again
        // on every such lookup.
        if (url == null && getServicesURL() != null) {
            Properties services = new Properties();
            try (InputStream in = getServicesURL().openStream()) {
                services.load(in);
            } catch (IOException e) {
                // A file that cannot be read ends the lookup with InvalidName, and the bootstrap
                // server is not tried.
                throw new InvalidName(name + ": cannot read " + getServicesURL() + ": " + e);
            }
            url = services.getProperty(name);
        }
        // A URL found at any step is used as it is, and the bootstrap server is not tried after
        // it. A name missing from the file falls through to the bootstrap server.
        if (url != null) {
            return orb.string_to_object(url);
        }
        try {
            return resolve_initial_references_remote(name, new String[] {
                orb.getBootstrapHost(), String.valueOf(orb.getBootstrapPort()) });
        } catch (SystemException e) {
            throw new InvalidName(name + ": the bootstrap server at " + orb.getBootstrapHost() + ":"
                                  + orb.getBootstrapPort() + " cannot be reached: " + e);
        }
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
        // An option given as the last argument has no value and is ignored. The ++i skips the
        // value so it is not read as an option.
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-ORBInitRef".equals(args[i])) {
                // A later -ORBInitRef for the same name replaces the earlier one, and a later
                // -ORBDefaultInitRef does the same.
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
        // propertyNames also lists the names held in the Properties' defaults.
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
        // Rejects a missing '=' and an empty name. "Foo=" is accepted with an empty URL.
        if (eq <= 0) {
            throw new BAD_PARAM("-ORBInitRef " + nameAndURL + ": expected name=URL",
                                1330446346, CompletionStatus.COMPLETED_NO);
        }
        // The split is at the first '=', so a URL that contains '=' stays whole.
        initRefs.put(nameAndURL.substring(0, eq), nameAndURL.substring(eq + 1));
    }

    public synchronized URL getServicesURL() {
        return servicesURL;
    }

    public synchronized void setServicesURL(URL url) {
        servicesURL = url;
    }

    /**
     * Asks the bootstrap server at the host and port for the reference.
     *
     * @param hostPort the host and the port
     * @throws InvalidName if it has none of that name
     */
    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] hostPort)
        throws InvalidName {
        org.omg.CORBA.Object obj = (org.omg.CORBA.Object) bootstrap(hostPort, "get", name);
        // A nil reply means the server has no reference of that name.
        if (obj == null) {
            throw new InvalidName(name);
        }
        return obj;
    }

    /**
     * @param hostPort the host and the port
     * @return the names the bootstrap server at the host and port has
     */
    public String[] list_initial_services_remote(String[] hostPort) {
        return (String[]) bootstrap(hostPort, "list", null);
    }

    private Object bootstrap(String[] hostPort, String operation, String name) {
        // The bootstrap object is IIOP 1.0 with object key "INIT" at the given host and port. A
        // port that is not a number raises NumberFormatException.
        Profile profile = new Profile((byte) 1, (byte) 0, hostPort[0], Integer.parseInt(hostPort[1]),
                                      new byte[] { 'I', 'N', 'I', 'T' }, null);
        ObjectImpl server = (ObjectImpl) orb.IORToObject(new IOR((com.ibm.rmi.iiop.ORB) orb, "", profile));
        // Loops only on RemarshalException, and each round writes a fresh request.
        while (true) {
            try {
                OutputStream out = server._request(operation, true);
                // A "get" carries the name, while a "list" carries nothing. A null name therefore
                // also selects the list reply.
                if (name != null) {
                    out.write_string(name);
                }
                org.omg.CORBA.portable.InputStream in = server._invoke(out);
                if (name != null) {
                    return in.read_Object();
                }
                // The list reply is a ulong count followed by that many strings.
                String[] names = new String[in.read_ulong()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = in.read_string();
                }
                return names;
            } catch (RemarshalException e) {
                // send it again
            } catch (ApplicationException e) {
                // Any user exception becomes UNKNOWN with COMPLETED_MAYBE.
                throw new UNKNOWN("Bootstrap " + operation + ": " + e.getId(), 1229127330,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }
}
