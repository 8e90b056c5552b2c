package com.ibm.rmi.util;

/**
 * Finds the class loader of the user's code.
 */
public interface LoaderRetriever {

    /**
     * @return the loader of the innermost user class on the call stack
     */
    ClassLoader getUserDefinedLoader();
}
