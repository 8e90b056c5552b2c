package com.ibm.CORBA.ras;

/**
 * The ORB's trace logger, for code that writes to it directly.
 */
public class ORBRas {

    /** The logger Trc writes to; Trc.logger(TrcLogger) replaces it. */
    public static TrcLogger orbTrcLogger = Trc.logger();

    /** Whether orbTrcLogger is logging; kept up to date by the logger. */
    public static boolean isTrcLogging = orbTrcLogger.isLogging();
}
