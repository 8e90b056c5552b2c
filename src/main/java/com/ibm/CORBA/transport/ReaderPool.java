package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Plugin;

/**
 * The reader pool plugin: reads the messages that arrive on the ORB's
 * connections.
 */
public interface ReaderPool extends Plugin {

    /**
     * Starts reading the connection.
     *
     * @return the reader, to be handed back to removeConnection
     */
    Object addConnection(ORBConnection conn);

    /**
     * Stops reading the connection.
     */
    void removeConnection(ORBConnection conn, Object reader);
}
