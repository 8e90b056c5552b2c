/*
 * Writes ORB trace entries and messages as single timestamped lines to a PrintStream, which starts
 * as standard error and can be changed by setLoggingOutput. Every entry point ends in log. log
 * checks the volatile logging flag and then prints under the instance lock. That lock stops lines
 * from different threads interleaving and stops the stream being swapped in the middle of a line.
 * Subclasses such as BufferedTrcLogger override log to keep the entries instead of printing them.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.MsgLogger;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.TrcLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The ORB's default logger, for trace and for messages: writes one line an
 * entry to standard error, standard output or a file.
 */
public class OrbLogger implements TrcLogger, MsgLogger {

    private static final String CLASS = OrbLogger.class.getName();

    /**
     * Volatile, so a change made by setLogging on one thread is seen by logging threads without
     * locking.
     */
    private volatile boolean logging;

    private PrintStream out = System.err;

    private final String name;

    /**
     * @param name the name of the logger
     * @param logging whether it logs from the start
     */
    public OrbLogger(String name, boolean logging) {
        this.name = name;
        this.logging = logging;
    }

    public void entry(long type, Object obj, String method) {
        log(type, obj, method, "ENTRY");
    }

    public void entry(long type, Object obj, String method, Object parm) {
        // Overloads with arguments test the flag first, so the text is not built while logging is
        // off; the plain overloads leave that test to log.
        if (logging) log(type, obj, method, "ENTRY " + parm);
    }

    public void entry(long type, Object obj, String method, Object parm1, Object parm2) {
        if (logging) log(type, obj, method, "ENTRY " + parm1 + " " + parm2);
    }

    public void exit(long type, Object obj, String method) {
        log(type, obj, method, "EXIT");
    }

    public void exit(long type, Object obj, String method, Object result) {
        if (logging) log(type, obj, method, "EXIT " + result);
    }

    public void exception(long type, Object obj, String method, Throwable t) {
        if (logging) log(type, obj, method, "EXCEPTION " + t);
    }

    public void trace(long type, Object obj, String method, String text) {
        log(type, obj, method, text);
    }

    public void trace(long type, Object obj, String method, String text, Object parm) {
        if (logging) log(type, obj, method, text + parm);
    }

    public void trace(long type, Object obj, String method, String text, Object parm1, Object parm2) {
        if (logging) log(type, obj, method, text + parm1 + " " + parm2);
    }

    public void message(String text) {
        // A message is logged with type 0 and the logger's name in the object position.
        log(0, name, "message", text);
    }

    /**
     * Writes an entry when logging is on.
     */
    protected void log(long type, Object obj, String method, String text) {
        if (logging) {
            // The timestamp is formatted outside the lock, with a new SimpleDateFormat each time
            // because that class is not thread-safe.
            String time = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
            synchronized (this) {
                // The type is printed in hex: 4104, for example, appears as 1008.
                out.println("[" + time + "] " + Thread.currentThread().getName() + " "
                            + Long.toHexString(type) + " " + obj + "." + method + " " + text);
            }
        }
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
        // Mirrors the flag into ORBRas.isTrcLogging only when this logger is the ORB's installed
        // trace logger.
        if (ORBRas.orbTrcLogger == this) {
            ORBRas.isTrcLogging = logging;
        }
    }

    public boolean isLogging() {
        return logging;
    }

    /**
     * A file is opened for appending; when it cannot be opened, the output
     * stays as it was.
     */
    public synchronized void setLoggingOutput(String output) {
        if ("stdout".equals(output)) {
            out = System.out;
        } else if ("stderr".equals(output)) {
            out = System.err;
        } else {
            try {
                // Opened in append mode with autoflush, so each println reaches the file at once.
                out = new PrintStream(new FileOutputStream(output, true), true);
            } catch (IOException | SecurityException e) {
                // The failure is written to the previous output, and only while logging is on.
                log(4104L, CLASS, "setLoggingOutput", "cannot write to " + output + ": " + e);
            }
        }
    }
}
