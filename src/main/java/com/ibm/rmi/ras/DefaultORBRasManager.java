package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.ras.MsgLogger;
import com.ibm.CORBA.ras.TrcLogger;

/**
 * The ORB RAS manager used when com.ibm.CORBA.RasManager names none: its
 * loggers are OrbLoggers, off until the ORB's debug properties turn them on.
 */
public class DefaultORBRasManager implements ORBRasManager {

    public MsgLogger createOrbMsgLogger(String org, String product, String component, String name) {
        // E.g. ("a", "b", "c", "d") names the logger "a.b.c.d.Msg"; false keeps it off until
        // turned on.
        return new OrbLogger(org + "." + product + "." + component + "." + name + ".Msg", false);
    }

    public TrcLogger createOrbTrcLogger(String org, String product, String component, String name) {
        // The Trc suffix keeps this name apart from the message logger with the same parts.
        return new OrbLogger(org + "." + product + "." + component + "." + name + ".Trc", false);
    }
}
