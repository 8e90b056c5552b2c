package com.ibm.CORBA.ras;

/**
 * The logger the ORB writes its warning and failure messages to.
 */
public interface MsgLogger {

    /**
     * Trc writes every warning and FFDC record here, whether or not trace is enabled.
     */
    void message(String text);

    void setLogging(boolean logging);

    /**
     * Sets where the messages go: "stdout", "stderr" or a file name.
     */
    void setLoggingOutput(String output);
}
