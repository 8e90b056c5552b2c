package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * The plugins of an ORB. A plugin type is the name of the interface its
 * plugins implement; the ORB initializes the types it needs in its own
 * order, and the rest of the plugins last. For the ThreadPool, ReaderPool
 * and Transport types the registry supplies a default plugin when none was
 * named.
 */
public class PluginRegistry {

    private static final String CLASS = PluginRegistry.class.getName();

    /**
     * Maps an interface name to the class made when no plugin of that type was named.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();
    static {
        DEFAULTS.put(com.ibm.CORBA.iiop.ThreadPool.class.getName(),
                     ThreadPoolImpl.class.getName());
        DEFAULTS.put(com.ibm.CORBA.transport.ReaderPool.class.getName(),
                     com.ibm.rmi.transport.ReaderPoolImpl.class.getName());
        DEFAULTS.put(com.ibm.CORBA.transport.Transport.class.getName(),
                     com.ibm.rmi.transport.TransportImpl.class.getName());
    }

    private final ORB orb;

    /** The plugin instances, in the order they were named. */
    private final List<Plugin> plugins = new ArrayList<Plugin>();

    /** The plugins that have been initialized. */
    private final List<Plugin> initialized = new ArrayList<Plugin>();

    public PluginRegistry(ORB orb) {
        this.orb = orb;
    }

    /**
     * Instantiates the named plugin classes. A class that cannot be loaded,
     * or is not a Plugin, is reported and left out.
     */
    public synchronized void instantiatePlugins(List classNames) {
        for (Iterator it = classNames.iterator(); it.hasNext();) {
            String className = (String) it.next();
            try {
                // A class that fails is traced and skipped, so the other plugins still load.
                plugins.add(newPlugin(className));
            } catch (Exception ex) {
                Trc.ffdc(ex, CLASS, "instantiatePlugins");
            }
        }
    }

    private Plugin newPlugin(String className) throws Exception {
        Class c;
        try {
            // The context class loader is tried first, then the one that loaded this class. A null
            // context loader also falls through to the second.
            c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException ex) {
            c = Class.forName(className);
        }
        // Needs a no-argument constructor accessible here. A class that is not a Plugin fails with
        // ClassCastException, which instantiatePlugins traces.
        return (Plugin) c.getDeclaredConstructor().newInstance();
    }

    /**
     * @return the plugins of the type not yet initialized, or null if no
     *         plugin of the type was named
     */
    public synchronized List getUnloadedInstanceList(String type) {
        List<Plugin> all = instances(type);
        // Null rather than empty separates "none named" from "all already initialized".
        if (all.isEmpty()) {
            return null;
        }
        // instances returns a new list, so this removal does not touch the registry.
        all.removeAll(initialized);
        return all;
    }

    /**
     * Initializes the plugins of the type, or the type's default plugin when
     * none was named.
     */
    public synchronized void initPlugin(String type) {
        List<Plugin> all = instances(type);
        // The default is made only when no plugin of the type was named. It joins the registry, so
        // initPlugins and getInstance see it.
        if (all.isEmpty() && DEFAULTS.containsKey(type)) {
            try {
                Plugin p = newPlugin(DEFAULTS.get(type));
                plugins.add(p);
                all.add(p);
            } catch (Exception ex) {
                Trc.ffdc(ex, CLASS, "initPlugin");
                // A default that cannot be made stops start-up with INITIALIZE, unlike a named
                // plugin that fails.
                throw new INITIALIZE("Cannot create the default " + type + ": " + ex,
                                     1229125016, CompletionStatus.COMPLETED_NO);
            }
        }
        for (Plugin p : all) {
            init(p);
        }
    }

    /**
     * Initializes the plugins not initialized yet.
     */
    public synchronized void initPlugins() {
        // Iterates a copy, so a plugin whose init adds plugins on this thread does not break the
        // loop.
        for (Plugin p : new ArrayList<Plugin>(plugins)) {
            init(p);
        }
    }

    private void init(Plugin p) {
        // Marked before init runs, so a plugin whose init threw, or that is reached again during
        // its own init, is not initialized twice.
        if (!initialized.contains(p)) {
            initialized.add(p);
            Trc.info("Initializing plugin ", p.getClass().getName(), CLASS, "init");
            p.init(orb);
        }
    }

    /**
     * @return the first initialized plugin of the type, or null
     */
    public synchronized Plugin getInstance(String type) {
        // Plugins are checked in the order they were named.
        for (Plugin p : instances(type)) {
            if (initialized.contains(p)) {
                return p;
            }
        }
        return null;
    }

    public synchronized Plugin[] getInstances(String type) {
        List<Plugin> all = instances(type);
        return all.toArray(new Plugin[all.size()]);
    }

    public synchronized Plugin[] getInstances() {
        return plugins.toArray(new Plugin[plugins.size()]);
    }

    /**
     * Each call scans every plugin.
     */
    private List<Plugin> instances(String type) {
        List<Plugin> result = new ArrayList<Plugin>();
        for (Plugin p : plugins) {
            if (implementsType(p.getClass(), type)) {
                result.add(p);
            }
        }
        return result;
    }

    private static boolean implementsType(Class c, String type) {
        // Walks superclasses and, recursively, their interfaces, so a type implemented only by a
        // parent class or superinterface still matches. Matching is by name, not by Class.
        for (; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(type)) {
                return true;
            }
            for (Class i : c.getInterfaces()) {
                if (implementsType(i, type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("PluginRegistry[");
        for (Plugin p : plugins) {
            sb.append(' ').append(p.getClass().getName());
            if (!initialized.contains(p)) {
                sb.append("(not initialized)");
            }
        }
        return sb.append(" ]").toString();
    }
}
