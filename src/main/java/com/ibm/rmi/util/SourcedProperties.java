package com.ibm.rmi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that remember where each value came from, and which of them
 * have been read.
 */
public class SourcedProperties extends Properties {

    /**
     * Keyed by property name; a value put without any source has no entry here.
     */
    private final Map<Object, String> sources = new HashMap<Object, String>();

    private final Set<String> read = new HashSet<String>();

    private final Set<String> dynamic = new HashSet<String>();

    /** The source of the values put from now on. */
    private String defaultSource;

    private String latestSource;

    public SourcedProperties() {
    }

    /**
     * Copies the properties, all from the given source.
     */
    public SourcedProperties(Properties props, String source) {
        if (props != null) {
            for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();) {
                String name = (String) it.next();
                // setProperty records the given source itself, so defaultSource plays no part
                // while copying.
                setProperty(name, props.getProperty(name), source);
            }
        }
    }

    public synchronized void setDefaultSource(String source) {
        defaultSource = source;
    }

    /**
     * Puts a value from the current default source.
     */
    public synchronized Object put(Object key, Object value) {
        // With no default source set, the value is stored, but no source is recorded and
        // latestSource stays as it was.
        if (defaultSource != null) {
            sources.put(key, defaultSource);
            latestSource = defaultSource;
        }
        return super.put(key, value);
    }

    public synchronized void setProperty(String name, String value, String source) {
        sources.put(name, source);
        latestSource = source;
        // super.put, not put, so the default source cannot overwrite the source just recorded.
        super.put(name, value);
    }

    /**
     * Returns the value and records that the property has been read.
     */
    public synchronized String getProperty(String name) {
        // The name is recorded even when the property is not set.
        read.add(name);
        return super.getProperty(name);
    }

    /**
     * @return where the value of the property came from, or null
     */
    public synchronized String getSource(String name) {
        return sources.get(name);
    }

    /**
     * @return the source of the value put last
     */
    public synchronized String getLatestSource() {
        return latestSource;
    }

    /**
     * Marks a property that is read while the ORB runs rather than when it
     * is initialized.
     */
    public synchronized void setDynamicProperty(String name) {
        dynamic.add(name);
    }

    public synchronized boolean isDynamicProperty(String name) {
        return dynamic.contains(name);
    }

    /**
     * @return the names of the properties that are set but have not been
     *         read and are not dynamic
     */
    public synchronized Collection getUnusedProperties() {
        Collection<String> unused = new ArrayList<String>();
        // stringPropertyNames covers only entries whose key and value are both strings, so an
        // entry put with other types is never reported.
        for (Iterator it = stringPropertyNames().iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (!read.contains(name) && !dynamic.contains(name)) {
                unused.add(name);
            }
        }
        return unused;
    }
}
