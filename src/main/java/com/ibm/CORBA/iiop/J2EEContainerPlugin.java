package com.ibm.CORBA.iiop;

/**
 * Container plugin, handed in by a hosting server, that may veto ORB
 * operations by throwing org.omg.CORBA.NO_PERMISSION.
 */
public interface J2EEContainerPlugin extends Plugin {

    /**
     * Each check returns normally to allow the operation; throwing NO_PERMISSION vetoes it.
     */
    void checkShutdown();

    void checkDestroy();

    void checkRegister_value_factory(String id);

    void checkUnregister_value_factory(String id);
}
