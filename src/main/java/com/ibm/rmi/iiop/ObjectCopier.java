package com.ibm.rmi.iiop;

import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Copies objects by writing them to its output stream and reading them
 * back.
 */
public interface ObjectCopier {

    /**
     * The objects to copy are written here; waitForCompletion then waits for them to be read back
     * before getCopy.
     */
    OutputStream getOutputStream();

    /**
     * Waits until the written objects have been read back.
     */
    void waitForCompletion() throws Exception;

    /**
     * @return the copy, once it is complete
     */
    Object getCopy() throws Exception;
}
