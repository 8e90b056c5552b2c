package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

/**
 * The delegate of an object reference.
 */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate {

    /**
     * @return the IOR of the object reference
     */
    public abstract IOR marshal();
}
