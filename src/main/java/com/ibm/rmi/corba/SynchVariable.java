package com.ibm.rmi.corba;

/**
 * A flag that threads wait on; the callers synchronize on it.
 */
public class SynchVariable {

    /**
     * Not synchronized here; read and change it only while holding the caller's lock.
     */
    private boolean value = false;

    public void set() {
        value = true;
    }

    public void reset() {
        value = false;
    }

    public boolean value() {
        return value;
    }
}
