package com.ibm.CORBA.ras;

/**
 * The logger the ORB writes its trace to. The type of each entry tells
 * what kind of trace point wrote it; obj is the object or class traced.
 */
public interface TrcLogger {

    /**
     * Trc passes the class name, a String, as obj.
     */
    void entry(long type, Object obj, String method);

    void entry(long type, Object obj, String method, Object parm);

    void entry(long type, Object obj, String method, Object parm1, Object parm2);

    void exit(long type, Object obj, String method);

    void exit(long type, Object obj, String method, Object result);

    void exception(long type, Object obj, String method, Throwable t);

    void trace(long type, Object obj, String method, String text);

    void trace(long type, Object obj, String method, String text, Object parm);

    void trace(long type, Object obj, String method, String text, Object parm1, Object parm2);

    void setLogging(boolean logging);

    /**
     * Trc checks this before each trace call. false stops trace but not the messages sent to
     * MsgLogger.
     */
    boolean isLogging();

    /**
     * Sets where the trace goes: "stdout", "stderr" or a file name.
     */
    void setLoggingOutput(String output);
}
