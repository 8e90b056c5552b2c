package com.ibm.CORBA.iiop;

/**
 * The server side of a subcontract: makes object references for servants
 * and dispatches the requests made on them.
 */
public interface ServerSubcontract {

    /**
     * Makes an object reference for the servant and gives it its delegate.
     *
     * @param key the user key, or null for one chosen by the subcontract
     * @param servant the servant
     * @param profile the template profile, or null
     * @return the servant's IOR
     */
    Object createObjref(UserKey key, org.omg.CORBA.Object servant, Profile profile) throws Exception;

    /**
     * Undoes createObjref for the servant.
     */
    void destroyObjref(org.omg.CORBA.Object servant);

    ServerResponse dispatch(ServerRequest request);

    /**
     * ServerDelegate returns null when the key names no servant.
     */
    Object getServant(ObjectKey key);

    boolean isServantSupported();

    /**
     * Gives the IOR for the object the key names.
     */
    IOR locate(ObjectKey key);
}
