package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.TrcLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the trace written before the ORB has installed its loggers, so that
 * it can be traced to them later.
 */
public class BufferedTrcLogger extends OrbLogger {

    private final List<Object[]> entries = new ArrayList<Object[]>();

    public BufferedTrcLogger() {
        // Logging from the start, since nothing else can turn it on before the ORB's loggers
        // exist.
        super("BufferedTrcLogger", true);
    }

    protected void log(long type, Object obj, String method, String text) {
        if (isLogging()) {
            synchronized (entries) {
                // Nothing is printed here; the entry waits for traceTo.
                entries.add(new Object[] { type, obj, method, text });
            }
        }
    }

    /**
     * Writes the kept entries to the logger.
     */
    public void traceTo(TrcLogger logger) {
        synchronized (entries) {
            // The entries remain kept afterwards; only clear() drops them.
            for (Object[] e : entries) {
                logger.trace((Long) e[0], e[1], (String) e[2], (String) e[3]);
            }
        }
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }
}
