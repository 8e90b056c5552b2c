package com.ibm.rmi.iiop;

import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.buffer.ByteBuffer;

/**
 * A GIOP message to be sent on a connection: its header, then what is
 * written to it. The message type and size are filled in when it is sent.
 */
public class IIOPOutputStream extends com.ibm.CORBA.iiop.IIOPOutputStream {

    public static final byte REQUEST = 0;
    public static final byte REPLY = 1;
    public static final byte LOCATE_REQUEST = 3;
    public static final byte LOCATE_REPLY = 4;
    public static final byte CLOSE_CONNECTION = 5;
    public static final byte MESSAGE_ERROR = 6;
    public static final byte FRAGMENT = 7;

    /**
     * A write to a socket took longer than com.ibm.CORBA.SocketWriteTimeout.
     */
    public static class SocketWriteTimeOutException extends java.io.IOException {

        public SocketWriteTimeOutException(String message) {
            super(message);
        }
    }

    protected Connection connection;

    /**
     * A message sent without setMessageType goes out as MessageError.
     */
    protected byte messageType = MESSAGE_ERROR;

    private ByteBuffer.Position typeAndSize;

    public IIOPOutputStream(ORB orb, Connection connection) {
        this(orb, connection, (byte) 1, orb.getMaxGIOPMinor());
    }

    /**
     * A message in the code sets the partner uses and for its version.
     */
    public IIOPOutputStream(ORB orb, Connection connection, byte major, byte minor) {
        super(orb, major, minor);
        this.connection = connection;
        // Code sets and partner version come from the connection before anything is written, so
        // they apply to the whole body.
        setCodeSets(connection.getCharCodeSet(), connection.getWCharCodeSet());
        setPartnerVersion(PartnerVersionUtil.pack(connection.getPartnerMajor(),
                                                  connection.getPartnerMinor()));
        writeGIOPHeader();
    }

    /**
     * Writes the header: GIOP, the version, big-endian flags, and places for
     * the type and size.
     */
    protected void writeGIOPHeader() {
        // Flags 0: the message is big-endian, matching int4's byte order for the size.
        write_octet_array(new byte[] { 'G', 'I', 'O', 'P', major, minor, 0 }, 0, 7);
        typeAndSize = buffer.getWritePosition();
        // Five placeholder bytes, the type at byte 7 and the size at bytes 8 to 11, filled in by
        // send.
        write_octet_array(new byte[5], 0, 5);
    }

    public void setMessageType(byte type) {
        messageType = type;
    }

    /**
     * Big-endian bytes of v, e.g. 300 gives 0, 0, 1, 44.
     */
    static byte[] int4(int v) {
        return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
    }

    /**
     * Sends the message on its connection.
     *
     * @return true if it went out in fragments
     */
    public boolean send() {
        // The GIOP size excludes the 12-byte header, e.g. a 40-byte message has size 28.
        byte[] size = int4(offset() - 12);
        buffer.write(new byte[] { messageType, size[0], size[1], size[2], size[3] }, 0, 5,
                     typeAndSize);
        return connection.send(this);
    }
}
