package com.ibm.rmi.transport;

import com.ibm.CORBA.transport.ReaderPool;

/**
 * Base of the reader pool plugins: keeps the ORB the pool serves.
 */
public abstract class ReaderPoolBase implements ReaderPool {

    protected com.ibm.CORBA.iiop.ORB fOrb;

    public void init(com.ibm.CORBA.iiop.ORB orb) {
        // fOrb stays null until init is called.
        fOrb = orb;
    }
}
