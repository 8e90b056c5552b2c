/*
 * Decodes a GIOP Reply message held whole in a byte array. The constructor reads the reply header
 * (service contexts, request id and status), then reads at once what the status carries: a system
 * exception, a forwarding IOR or an addressing disposition. For other statuses the stream is left
 * at the results or user exception, for the caller to unmarshal.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.SystemException;

/**
 * The reply to a client request, read from a GIOP Reply message; the
 * results or exception follow its header.
 */
public class ClientResponseImpl extends com.ibm.CORBA.iiop.IIOPInputStream
    implements ClientResponse, ClientResponseReader {

    private final Connection connection;

    private final int requestId;

    private final int status;

    private final ServiceContext[] contexts;

    private SystemException systemException;

    private IOR forward;

    private short addressingDisposition;

    ClientResponseImpl(ORB orb, Connection connection, byte[] message) {
        // Bytes 4 and 5 of the GIOP header are the version, and bit 0 of byte 6 is set when the
        // data is little-endian.
        super(orb, message, message.length, (message[6] & 1) != 0, message[4], message[5]);
        setGIOPVersion(message[4], message[5], true);
        this.connection = connection;
        // Skips the fixed 12-byte GIOP header; the reply header starts after it.
        pos = 12;
        // GIOP 1.0 and 1.1 put the service contexts before the request id and status; GIOP 1.2
        // puts them after.
        if (minor < 2) {
            contexts = GIOPImpl.readContexts(this);
            requestId = read_ulong();
            status = read_ulong();
        } else {
            requestId = read_ulong();
            status = read_ulong();
            contexts = GIOPImpl.readContexts(this);
            // In GIOP 1.2 the body is aligned to 8 only when a body follows, because an empty
            // reply ends right after the contexts.
            if (pos < count) {
                align(8);
            }
        }
        if (status == ServerResponseImpl.SYSTEM_EXCEPTION) {
            systemException = GIOPImpl.readSystemException(this);
        } else if (status == ServerResponseImpl.LOCATION_FORWARD || status == 4) {
            forward = new com.ibm.rmi.IOR(this);
        } else if (status == 5) {
            addressingDisposition = read_short();
        }
    }

    int getRequestId() {
        return requestId;
    }

    public com.ibm.rmi.iiop.Connection getConnection() {
        return connection;
    }

    public boolean isSystemException() {
        return status == ServerResponseImpl.SYSTEM_EXCEPTION;
    }

    public SystemException getSystemException() {
        return systemException;
    }

    public boolean isUserException() {
        return status == ServerResponseImpl.USER_EXCEPTION;
    }

    public String peekUserExceptionId() {
        // Reads the repository id and then restores the position, so the whole exception can still
        // be unmarshalled from the same place.
        int at = pos;
        String id = read_string();
        pos = at;
        return id;
    }

    /**
     * @return true for LOCATION_FORWARD and LOCATION_FORWARD_PERM
     */
    public boolean isLocationForward() {
        return forward != null;
    }

    public IOR getForwardedIOR() {
        return forward;
    }

    public boolean isNeedsAddressingMode() {
        return status == 5;
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public ServiceContext getServiceContext(int id) {
        // Returns the first context with the id, or null when none matches.
        for (ServiceContext c : contexts) {
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    public ServiceContext[] getServiceContextList() {
        return contexts;
    }

    public byte getGIOPMajor() {
        return major;
    }

    public byte getGIOPMinor() {
        return minor;
    }
}
