package com.ibm.rmi.corba;

import com.ibm.rmi.IOR;

/**
 * An IOR: string, or an IOR, as an object URL.
 */
public class IorURL implements com.ibm.CORBA.iiop.ObjectURL {

    private final String url;

    /**
     * Parsed on the first resolve and kept, so later resolves reuse it.
     */
    private IOR ior;

    public IorURL(String url) {
        this.url = url;
    }

    public IorURL(com.ibm.CORBA.iiop.IOR ior, ORB orb) {
        this.url = null;
        this.ior = (IOR) ior;
    }

    public boolean isIOR() {
        return true;
    }

    /**
     * @return a reference with the IOR, or null for the null IOR
     */
    public org.omg.CORBA.Object resolve(ORB orb) {
        if (ior == null) {
            ior = IOR.parse((com.ibm.rmi.iiop.ORB) orb, url);
        }
        // The null IOR resolves to a null reference, not an object.
        if (ior.isNull()) {
            return null;
        }
        // Each resolve builds a new reference and delegate, even for the same IOR.
        CORBAObjectImpl obj = new CORBAObjectImpl(ior.getTypeId());
        ClientDelegate delegate = new ClientDelegate();
        delegate.unmarshal(ior);
        delegate.setOrb((com.ibm.CORBA.iiop.ORB) orb);
        obj._set_delegate(delegate);
        return obj;
    }
}
