package com.ibm.rmi.corba;

/**
 * The ORB's transport mode: the pluggable transport or the TCP/IP channel
 * framework. It stays DEFAULT until a property or a plugin decides it.
 */
public class TransportPolicy {

    /**
     * A transport mode; the property com.ibm.CORBA.TransportMode takes its
     * name.
     */
    public static final class Mode {

        private final String name;

        private Mode(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * The private constructor limits the modes to these three, so compare them by identity.
     */
    public static final Mode DEFAULT = new Mode("Default");

    public static final Mode PLUGGABLE = new Mode("Pluggable");

    public static final Mode CFW = new Mode("CFW");

    private Mode mode = DEFAULT;

    /**
     * Synchronized so that a mode set on one thread is seen on others.
     */
    public synchronized Mode getMode() {
        return mode;
    }

    public synchronized void setMode(Mode mode) {
        this.mode = mode;
    }
}
