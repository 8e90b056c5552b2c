package com.ibm.rmi.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The Remote interface of the RMI-IIOP tests. */
public interface Greeter extends Remote {

    /**
     * Declares RemoteException, as every method of a Remote interface must.
     */
    String greet(String name) throws RemoteException;
}
