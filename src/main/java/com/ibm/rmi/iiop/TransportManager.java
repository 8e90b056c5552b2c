package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.Profile;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The pluggable transport of an ORB: its listeners and connections, made
 * with the Transport plugin.
 */
public class TransportManager implements TransportInterface {

    protected final ORB orb;

    protected Transport transport;

    public TransportManager(ORB orb) {
        this.orb = orb;
    }

    public synchronized void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * @return the profile of this server: the ORB's host and listener port,
     *         its highest GIOP version and code sets, and no object key
     */
    public Profile getServerIIOPProfile() {
        return new Profile((byte) 1, orb.getMaxGIOPMinor(), orb.getORBServerHost(),
                           orb.getListenerPort(), new byte[0],
                           (com.ibm.rmi.CodeSetComponentInfo) orb.getCodeSetComponentInfo());
    }

    public synchronized void shutdown() {
        if (transport != null) {
            transport.shutdown();
        }
    }

    // filled by: Remote invocation over IIOP: GIOP messages, connections, reader threads, dispatch, bootstrap, example
    public void initTransports() { throw new NO_IMPLEMENT(); }
    public void createListener(int port) { throw new NO_IMPLEMENT(); }
    public void destroyListener(int port) { throw new NO_IMPLEMENT(); }
}
