package com.ibm.CORBA.iiop;

/**
 * Owns a set of ORB properties. The ORB has a built-in one; PropertyManager
 * plugins own properties of their own.
 */
public interface PropertyManager {

    /**
     * Returns the value of a property this manager owns, or null.
     */
    String getProperty(String name);

    /**
     * Changes a property after the ORB has been initialized.
     *
     * @return true if the new value was taken
     */
    boolean setProperty(String name, String value);

    /**
     * Tells this manager that another manager has taken over a property.
     */
    void override(String name, PropertyManager newManager);
}
