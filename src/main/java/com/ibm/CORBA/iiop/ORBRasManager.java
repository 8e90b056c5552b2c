package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.MsgLogger;
import com.ibm.CORBA.ras.TrcLogger;

/**
 * Creates the loggers the ORB writes its messages and trace to. The class is
 * named by the property com.ibm.CORBA.RasManager.
 */
public interface ORBRasManager {

    /**
     * Makes the message logger; createOrbTrcLogger takes the same four naming arguments and makes
     * the trace logger.
     */
    MsgLogger createOrbMsgLogger(String org, String product, String component, String name);

    TrcLogger createOrbTrcLogger(String org, String product, String component, String name);
}
