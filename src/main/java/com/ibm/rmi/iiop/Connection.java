package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PartnerVersion;

/**
 * A connection to a remote host and port, and what is known of the partner
 * ORB at its other end.
 */
public abstract class Connection implements ORBConnection, PartnerVersion {

    public abstract String getRemoteHost();

    public abstract int getRemotePort();

    public abstract void setPartnerVersion(short major, short minor, short extended);

    public abstract void setCodeBaseRefByteArray(byte[] codeBaseRef);

    public abstract void setAddressingDisposition(short disposition);

    /**
     * @return true once the contexts that go with the first request on the
     *         connection have been sent
     */
    public abstract boolean isPostInitialRequestContexts();

    public abstract void setPostInitialRequestContexts();

    /**
     * Closes the connection.
     */
    public abstract void close();
}
