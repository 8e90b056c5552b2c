/*
 * Keeps one exception from the last DII call; setting replaces any earlier one, and clear resets
 * it to null.
 */
package com.ibm.rmi.corba;

/**
 * Holds the exception a DII request raised.
 */
public class EnvironmentImpl extends org.omg.CORBA.Environment {

    private Exception exception;

    public Exception exception() {
        return exception;
    }

    public void exception(Exception exception) {
        this.exception = exception;
    }

    public void clear() {
        exception = null;
    }
}
