/*
 * Reads the configuration for the listed property keys through the ORB, keeps the resulting
 * SourcedProperties for getProperty and setProperty, and writes trace lines showing each value
 * with its source. getProperties must run first, since it is the only method that sets properties.
 * Values of hidden properties are masked in every trace line. IntParser turns integer settings
 * into ints, falling back to a default, or clamping, and traces each outcome through the same
 * trace methods.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.SourcedProperties;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * The PropertyManager of the properties the ORB itself parses; it reads
 * them from the ORB's configuration sources and traces how they are used.
 */
public class BuiltinPropertyManager implements PropertyManager {

    /**
     * Passed as the class name in every trace call.
     */
    private static final String CLASS = BuiltinPropertyManager.class.getName();

    /** The properties the ORB parses. */
    private static final String[] KEYS = {
        "com.ibm.CORBA.AllowUserInterrupt", "com.ibm.CORBA.AlwaysUseOMG4796",
        "com.ibm.CORBA.BootstrapHost", "com.ibm.CORBA.BootstrapPort",
        "com.ibm.CORBA.BufferSize", "com.ibm.CORBA.CodebaseURLEnabled",
        "com.ibm.CORBA.CommTrace", "com.ibm.CORBA.CommTraceSplit",
        "com.ibm.CORBA.ConnectTimeout", "com.ibm.CORBA.ConnectionMultiplicity",
        "com.ibm.CORBA.Debug", "com.ibm.CORBA.Debug.Output",
        "com.ibm.CORBA.DisableOMG3681", "com.ibm.CORBA.DynamicStubs",
        "com.ibm.CORBA.EnableServerKeepAlive", "com.ibm.CORBA.FragmentSize",
        "com.ibm.CORBA.FragmentTimeout", "com.ibm.CORBA.GIOPAddressingDisposition",
        "com.ibm.CORBA.HidePropertyValues", "com.ibm.CORBA.InitialReferencesURL",
        "com.ibm.CORBA.LargeDataBufferSize", "com.ibm.CORBA.ListenerPort",
        "com.ibm.CORBA.LocalHost", "com.ibm.CORBA.LocateRequestTimeout",
        "com.ibm.CORBA.MaxBufferPoolSize", "com.ibm.CORBA.MaxGIOPMinor",
        "com.ibm.CORBA.MaxLargeDataBufferPoolSize", "com.ibm.CORBA.MaxOpenConnections",
        "com.ibm.CORBA.MinOpenConnections", "com.ibm.CORBA.NoLocalInterceptors",
        "com.ibm.CORBA.ORBCharEncoding", "com.ibm.CORBA.ORBWCharDefault",
        "com.ibm.CORBA.RasManager", "com.ibm.CORBA.RequestTimeout",
        "com.ibm.CORBA.SINOClient", "com.ibm.CORBA.SendConnectionContexts",
        "com.ibm.CORBA.SendingContextRunTimeSupported", "com.ibm.CORBA.ServerId",
        "com.ibm.CORBA.ServerSocketQueueDepth", "com.ibm.CORBA.ShortExceptionDetails",
        "com.ibm.CORBA.SocketWriteTimeout", "com.ibm.CORBA.ThreadPool.InactivityTimeout",
        "com.ibm.CORBA.ThreadPool.IsGrowable", "com.ibm.CORBA.ThreadPool.MaximumSize",
        "com.ibm.CORBA.ThreadPool.MinimumSize", "com.ibm.CORBA.TransportMode",
        "com.ibm.CORBA.UseHarmonyClassLibrary", "com.ibm.CORBA.UseOMG5689",
        "com.ibm.CORBA.enableClientCallbacks", "com.ibm.CORBA.enableLocateRequest",
        "com.ibm.CORBA.iiop.noLocalCopies", "com.ibm.CORBA.requestRetriesCount",
        "com.ibm.CORBA.requestRetriesDelay", "com.ibm.CORBA.sendCodeSetContext",
        "com.sun.CORBA.ORBServerHost", "com.sun.CORBA.ORBServerPort",
        "org.omg.CORBA.ORBId", "org.omg.CORBA.ORBInitialHost",
        "org.omg.CORBA.ORBInitialPort", "org.omg.CORBA.ORBInitialServices",
        "org.omg.CORBA.ORBListenEndpoints", "org.omg.CORBA.ORBNoProprietaryActivation",
        "org.omg.CORBA.ORBServerId"
    };

    /** The properties whose values are URLs, relative to an applet. */
    private static final String[] URL_KEYS = {
        "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices"
    };

    private final ORB orb;

    /**
     * This stays null until getProperties runs, and getProperty and setProperty dereference it.
     */
    private SourcedProperties properties;

    /**
     * Names are trimmed when added, but show looks them up exactly, so trace callers must pass the
     * trimmed name.
     */
    private final Set<String> hiddenProperties = new HashSet<String>();

    /** Parses the integer properties. */
    public final IntParser intParser = new IntParser();

    public BuiltinPropertyManager(ORB orb) {
        this.orb = orb;
    }

    /**
     * Reads the ORB's properties from its configuration sources.
     */
    public SourcedProperties getProperties() {
        // Both key lists and this manager go to the ORB; each call reads the sources again and
        // replaces the kept properties.
        properties = (SourcedProperties) orb.readProperties(this, KEYS, URL_KEYS);
        return properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * Only the properties the ORB reads while it runs can be changed.
     */
    public boolean setProperty(String name, String value) {
        // Properties that are not dynamic are left unchanged and false is returned; a change is
        // recorded with the source ORB.setProperty.
        if (!properties.isDynamicProperty(name)) {
            return false;
        }
        properties.setProperty(name, value, "ORB.setProperty");
        return true;
    }

    public void override(String name, PropertyManager newManager) {
        // Only a trace line is written; no record of the new manager is kept.
        Trc.info(name, " is now managed by ", newManager.getClass().getName(), CLASS, "override");
    }

    /**
     * The value of a hidden property is not shown in trace.
     */
    public void addHiddenProperty(String name) {
        hiddenProperties.add(name.trim());
    }

    public static String getLatestSource(SourcedProperties props) {
        return props.getLatestSource();
    }

    public static void setSourcedProperty(SourcedProperties props, String name, String value,
                                          String source) {
        props.setProperty(name, value, source);
    }

    /**
     * Traces every property with its source.
     */
    public void traceProperties(SourcedProperties props) {
        // A sorted copy of the keys makes the trace list properties in name order.
        for (Iterator it = new TreeSet(props.keySet()).iterator(); it.hasNext();) {
            String name = (String) it.next();
            Trc.info(name, "=", show(name, (String) props.get(name)),
                     " (" + props.getSource(name) + ")", CLASS, "traceProperties");
        }
    }

    /** Traces a property that was not set, with the value used. */
    public void traceProperty(String name, String value, String where) {
        // "(default)" marks a value that came from no source.
        Trc.info(name, "=", show(name, value), " (default)", CLASS, where);
    }

    public void traceProperty(String name, String value, String source, String where) {
        Trc.info(name, "=", show(name, value), " (" + source + ")", CLASS, where);
    }

    /** Traces a property with the value the ORB made of it. */
    public void traceProperty(String name, String value, String used, String source, String where) {
        // The arrow shows the raw value next to the value the ORB made of it.
        Trc.info(name, "=", show(name, value), " (" + source + ") -> " + show(name, used), CLASS, where);
    }

    public void traceProperty(String name, String value, String used, String source, String where,
                              String detail) {
        Trc.info(name, "=", show(name, value), " (" + source + ") -> " + show(name, used) + ": "
                 + detail, CLASS, where);
    }

    /** Reports a property whose value cannot be used, with the value used instead. */
    public void tracePropertyError(String name, String value, String used, String source,
                                   String where, String message) {
        // Reported as a warning, naming the value that replaces the rejected one.
        Trc.warn(name, "=", show(name, value) + " (" + source + ") is not used, "
                 + show(name, used) + " is: " + message, CLASS, where);
    }

    private String show(String name, String value) {
        // A hidden property shows "(hidden)" for both its raw and its used value.
        return hiddenProperties.contains(name) ? "(hidden)" : value;
    }

    /**
     * Parses integer properties: a value that is not a number, not within
     * its bounds or not a multiple of its unit is reported, and the default
     * is used instead.
     */
    public class IntParser {

        public int valueOf(SourcedProperties p, String name, int dflt, String where) {
            // Full int range and multiple 1, so only a non-number falls back to the default.
            return boundedMultipleValueOf(p, name, Integer.MIN_VALUE, Integer.MAX_VALUE, dflt, 1,
                                          "", where, false);
        }

        public int boundedValueOf(SourcedProperties p, String name, int min, int max, int dflt,
                                  String where, boolean clampToBounds) {
            return boundedMultipleValueOf(p, name, min, max, dflt, 1, "", where, clampToBounds);
        }

        public int boundedValueOf(SourcedProperties p, String name, int min, int max, int dflt,
                                  String units, String where, boolean clampToBounds) {
            return boundedMultipleValueOf(p, name, min, max, dflt, 1, units, where, clampToBounds);
        }

        /**
         * @param clampToBounds if true, a value beyond a bound is replaced by
         *        the bound rather than by the default
         */
        public int boundedMultipleValueOf(SourcedProperties p, String name, int min, int max,
                                          int dflt, int multiple, String units, String where,
                                          boolean clampToBounds) {
            String value = p.getProperty(name);
            String src = p.getSource(name);
            // An unset property returns the default, traced with its units, e.g. 30 and "s" show
            // as 30s (default).
            if (value == null) {
                traceProperty(name, dflt + units, where);
                return dflt;
            }
            int result;
            try {
                // The value is trimmed, so " 42 " parses as 42; empty, non-numeric or
                // out-of-int-range text throws NumberFormatException.
                result = Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
                tracePropertyError(name, value, dflt + units, src, where, "not a number");
                return dflt;
            }
            if (result < min || result > max) {
                // E.g. min 1, max 100 and value 500 give 100 when clamping, otherwise the default.
                // A clamped value returns before the multiple check.
                int used = !clampToBounds ? dflt : result < min ? min : max;
                tracePropertyError(name, value, used + units, src, where,
                                   "the value must be from " + min + " to " + max);
                return used;
            }
            // E.g. multiple 1024 and value 1500 leave 476, so the default is used.
            if (result % multiple != 0) {
                tracePropertyError(name, value, dflt + units, src, where,
                                   "the value must be a multiple of " + multiple);
                return dflt;
            }
            // The trace shows both the raw text and the parsed value with its units.
            traceProperty(name, value, result + units, src, where);
            return result;
        }
    }
}
