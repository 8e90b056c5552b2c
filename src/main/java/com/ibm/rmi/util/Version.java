package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

/**
 * Versions of the ORB and of the Java runtime it runs on.
 */
public final class Version {

    private static final String CLASS = Version.class.getName();

    /** Classes of each of the ORB's packages. */
    private static final Class[] PARTS = {
        com.ibm.rmi.ORB.class, com.ibm.CORBA.iiop.ORB.class, com.ibm.CORBA.ras.Trc.class,
        com.ibm.rmi.corba.ORB.class, com.ibm.rmi.iiop.ORB.class, Version.class
    };

    private Version() {
    }

    /**
     * Traces the Java runtime and the ORB's version.
     */
    public static void logVersions() {
        Trc.info("Java: ", System.getProperty("java.vendor"), " ",
                 System.getProperty("java.version"), CLASS, "logVersions");
        Trc.info("OS: ", System.getProperty("os.name"), " ",
                 System.getProperty("os.version"), CLASS, "logVersions");
        // The package of PARTS[0] stands for the whole ORB; getImplementationVersion is null when
        // the manifest gives no version.
        Trc.info("ORB version: ", PARTS[0].getPackage().getImplementationVersion(), CLASS,
                 "logVersions");
    }

    /**
     * Warns when the ORB's packages come from builds of different versions.
     */
    public static void checkVersions() {
        String version = PARTS[0].getPackage().getImplementationVersion();
        for (int i = 1; i < PARTS.length; i++) {
            String other = PARTS[i].getPackage().getImplementationVersion();
            // Two nulls count as equal, so classes run without manifests raise no warning; a null
            // set against a version does.
            if (version == null ? other != null : !version.equals(other)) {
                Trc.warn("ORB version mismatch: ", PARTS[0].getPackage().getName() + " " + version,
                         ", " + PARTS[i].getPackage().getName() + " " + other, CLASS,
                         "checkVersions");
            }
        }
    }
}
