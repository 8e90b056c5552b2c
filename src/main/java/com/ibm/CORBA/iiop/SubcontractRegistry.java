package com.ibm.CORBA.iiop;

/**
 * Maps subcontract ids to the ORB's server subcontracts.
 */
public interface SubcontractRegistry {

    void registerDefaultSubcontracts();

    /**
     * Looks up a server subcontract by its id, or by the object key of a request.
     */
    ServerSubcontract getServerSubcontract(int id);

    ServerSubcontract getServerSubcontract(ObjectKey key);

    boolean registerServerSubcontract(String id, int serverScId, int serverId);
}
