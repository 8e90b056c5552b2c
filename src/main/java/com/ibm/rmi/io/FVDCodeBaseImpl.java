package com.ibm.rmi.io;

import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Repository;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.SendingContext.CodeBaseOperations;

/**
 * The CodeBase servant that partner ORBs ask for the codebase and the
 * base classes of the value classes sent to them, answered from the
 * classes. Plain stand-in for the rest: the full value descriptions (meta,
 * metas) and the interface repository (get_ir) are not built.
 */
public class FVDCodeBaseImpl implements CodeBaseOperations {

    /**
     * The partner version starts at 0.0/0 until setPartnerVersion is called.
     */
    private short partnerMajor;

    private short partnerMinor;

    private short partnerExtended;

    /**
     * Sets the version of the partner the servant answers; a 1.1 partner
     * gets repository ids without serial version UIDs.
     */
    public void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }

    private static Class classOf(String repositoryId) {
        // Only "RMI:" ids name a Java class; for any other id, implementation gives "" and bases
        // gives an empty array.
        if (!repositoryId.startsWith("RMI:")) {
            return null;
        }
        try {
            // The class is loaded with no codebase, through the loader of this class.
            return javax.rmi.CORBA.Util.loadClass(Utility.className(repositoryId), null,
                                                  FVDCodeBaseImpl.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the codebase of the class, or "" if there is none
     */
    public String implementation(String repositoryId) {
        Class c = classOf(repositoryId);
        String codebase = c == null ? null : javax.rmi.CORBA.Util.getCodebase(c);
        // A class that cannot be loaded, or that has no codebase, gives "".
        return codebase == null ? "" : codebase;
    }

    public String implementationx(String repositoryId) {
        return implementation(repositoryId);
    }

    public String[] implementations(String[] repositoryIds) {
        String[] codebases = new String[repositoryIds.length];
        for (int i = 0; i < codebases.length; i++) {
            codebases[i] = implementation(repositoryIds[i]);
        }
        return codebases;
    }

    /**
     * @return the repository ids of the class's superclasses, below Object
     */
    public String[] bases(String repositoryId) {
        List<String> ids = new ArrayList<String>();
        Class c = classOf(repositoryId);
        // Starts at the superclass, so the class itself is not listed, and stops before Object:
        // for C extends B extends A the result is B's id, then A's.
        for (c = c == null ? null : c.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
            String id = RepositoryId.createForAnyType(c);
            if (PartnerVersionUtil.useOldRepID(partnerMajor, partnerMinor)) {
                // Keeps "RMI:", the class name, a colon and the 16-digit hash code, and drops the
                // serial version UID; for a class named "a.B" that is 4 + 3 + 17 = 24 characters.
                id = id.substring(0, "RMI:".length() + c.getName().length() + 17);
            }
            ids.add(id);
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * meta, metas and get_ir always throw this.
     */
    private static NO_IMPLEMENT notBuilt() {
        return new NO_IMPLEMENT("Full value descriptions are not built", 1330446337,
                                CompletionStatus.COMPLETED_NO);
    }

    public FullValueDescription meta(String repositoryId) {
        throw notBuilt();
    }

    public FullValueDescription[] metas(String[] repositoryIds) {
        throw notBuilt();
    }

    public Repository get_ir() {
        throw notBuilt();
    }

    public String toString() {
        return "FVDCodeBaseImpl[partner " + partnerMajor + "." + partnerMinor + "/" + partnerExtended + "]";
    }
}
