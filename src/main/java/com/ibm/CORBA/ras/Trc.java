/*
 * Static helpers that write trace entries to a TrcLogger and warnings and failures to a MsgLogger.
 * Each trace call checks enabled() first, so its arguments are joined into text only while the
 * logger is logging. warn and ffdc always write to the message logger, and to the trace logger as
 * well when it is enabled. Both loggers start as one BufferedTrcLogger. logger(TrcLogger) replaces
 * only the trace logger and keeps ORBRas's static copies in step with it; the message logger
 * changes only through msgLogger(MsgLogger).
 */
package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.BufferedTrcLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static trace helpers. The leading arguments of each call are joined into
 * the text of the trace entry; the last two name the class and the method.
 * Until the ORB installs its loggers, trace is kept in a buffer.
 */
public final class Trc {

    /**
     * ENTRY tags both entry and exit entries, EXCEPTION tags fail, warning and FFDC entries, and
     * TRACE tags info entries.
     */
    private static final long ENTRY = 4100L;
    private static final long EXCEPTION = 4104L;
    private static final long TRACE = 8208L;

    private static TrcLogger logger = new BufferedTrcLogger();
    /**
     * The same buffered object serves as the message logger until one is installed, so the cast
     * must succeed when the class initializes.
     */
    private static MsgLogger msgLogger = (MsgLogger) logger;

    private Trc() {
    }

    public static TrcLogger logger() {
        return logger;
    }

    /**
     * Installs the trace logger, which ORBRas hands out as well.
     */
    public static void logger(TrcLogger newLogger) {
        // ORBRas's fields are set here too, so code that reads them directly sees the new logger;
        // isTrcLogging takes the logging state it has at this moment.
        logger = newLogger;
        ORBRas.orbTrcLogger = newLogger;
        ORBRas.isTrcLogging = newLogger.isLogging();
    }

    public static MsgLogger msgLogger() {
        return msgLogger;
    }

    public static void msgLogger(MsgLogger newLogger) {
        msgLogger = newLogger;
    }

    /**
     * In an applet, trace and messages go to the Java console.
     */
    public static void inApplet(boolean inApplet) {
        // With false nothing changes, and a logger installed later is not redirected.
        if (inApplet) {
            logger.setLoggingOutput("stdout");
            msgLogger.setLoggingOutput("stdout");
        }
    }

    public static boolean enabled() {
        // Read on every call rather than cached, so a logger that turns logging on or off takes
        // effect at the next trace point.
        return logger.isLogging();
    }

    public static void begin(String cls, String method) {
        if (enabled()) logger.entry(ENTRY, cls, method);
    }

    public static void begin1(Object a, String cls, String method) {
        if (enabled()) logger.entry(ENTRY, cls, method, a);
    }

    /**
     * The two values are joined into one parameter: begin1("id=", 5, ...) passes "id=5", while
     * begin2 passes them as two.
     */
    public static void begin1(Object a, Object b, String cls, String method) {
        if (enabled()) logger.entry(ENTRY, cls, method, text(a, b));
    }

    public static void begin2(Object a, Object b, String cls, String method) {
        if (enabled()) logger.entry(ENTRY, cls, method, a, b);
    }

    public static void begin2(Object a, Object b, Object c, Object d, String cls, String method) {
        // Arguments are joined in pairs, giving the parameters a+b and c+d.
        if (enabled()) logger.entry(ENTRY, cls, method, text(a, b), text(c, d));
    }

    public static void beginN(Object a, Object b, Object c, String cls, String method) {
        // a is passed as it is and b+c is joined into the second parameter.
        if (enabled()) logger.entry(ENTRY, cls, method, a, text(b, c));
    }

    public static void complete(String cls, String method) {
        if (enabled()) logger.exit(ENTRY, cls, method);
    }

    public static void complete(Object a, String cls, String method) {
        if (enabled()) logger.exit(ENTRY, cls, method, a);
    }

    public static void complete(Object a, Object b, String cls, String method) {
        if (enabled()) logger.exit(ENTRY, cls, method, text(a, b));
    }

    public static void complete(Object a, Object b, Object c, String cls, String method) {
        if (enabled()) logger.exit(ENTRY, cls, method, text(a, b, c));
    }

    public static void fail(Object a, String cls, String method) {
        // The object itself is passed as the parameter after the fixed "FAILED: " text.
        if (enabled()) logger.trace(EXCEPTION, cls, method, "FAILED: ", a);
    }

    public static void fail(Object a, Object b, Object c, String cls, String method) {
        if (enabled()) logger.trace(EXCEPTION, cls, method, "FAILED: ", text(a, b, c));
    }

    public static void info(String cls, String method) {
        if (enabled()) logger.trace(TRACE, cls, method, "");
    }

    public static void info(Object a, String cls, String method) {
        if (enabled()) logger.trace(TRACE, cls, method, text(a));
    }

    public static void info(Object a, Object b, String cls, String method) {
        if (enabled()) logger.trace(TRACE, cls, method, text(a, b));
    }

    public static void info(Object a, Object b, Object c, String cls, String method) {
        if (enabled()) logger.trace(TRACE, cls, method, text(a, b, c));
    }

    public static void info(Object a, Object b, Object c, Object d, String cls, String method) {
        if (enabled()) logger.trace(TRACE, cls, method, text(a, b, c, d));
    }

    public static void warn(Object a, String cls, String method) {
        // Unlike the trace helpers, warnings are not gated by enabled().
        warning(cls, method, text(a));
    }

    public static void warn(Object a, Object b, String cls, String method) {
        warning(cls, method, text(a, b));
    }

    public static void warn(Object a, Object b, Object c, String cls, String method) {
        warning(cls, method, text(a, b, c));
    }

    public static void warn(Object a, Object b, Object c, Object d, Object e, String cls, String method) {
        warning(cls, method, text(a, b, c, d, e));
    }

    /**
     * First failure data capture: records an unexpected exception or
     * condition, with the stack of an exception.
     */
    public static void ffdc(Object a, String cls, String method) {
        // A null object gives "null", and any other non-Throwable object gives its toString().
        String text = String.valueOf(a);
        // For a Throwable, the text is its whole printed stack trace, headed by its own toString.
        if (a instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable) a).printStackTrace(new PrintWriter(sw));
            text = sw.toString();
        }
        if (enabled()) logger.trace(EXCEPTION, cls, method, "FFDC: " + text);
        msgLogger.message("FFDC " + cls + "." + method + ": " + text);
    }

    private static void warning(String cls, String method, String text) {
        if (enabled()) logger.trace(EXCEPTION, cls, method, "WARNING: " + text);
        // warning("Foo", "bar", "x") traces "WARNING: x" and sends the message "WARNING Foo.bar:
        // x".
        msgLogger.message("WARNING " + cls + "." + method + ": " + text);
    }

    /**
     * @return the class name of the object, or "null"
     */
    public static String clz(Object obj) {
        return obj == null ? "null" : obj.getClass().getName();
    }

    public static String hex(int value) {
        return Integer.toHexString(value);
    }

    public static String str(int value) {
        return String.valueOf(value);
    }

    public static String str(boolean value) {
        return String.valueOf(value);
    }

    /**
     * Returns the current call stack from the outermost frame whose class
     * and method name end with the given name outwards, or the whole stack
     * when no frame matches.
     */
    public static String stack(String from) {
        // Frame 0 is stack() itself, so the search stops above it and start defaults to 1, which
        // leaves it out.
        StackTraceElement[] frames = new Throwable().getStackTrace();
        int start = 1;
        // The search runs from the outermost frame inwards, so the first match is the outermost.
        // Because endsWith is used, "Foo.run" also matches com.x.MyFoo.run.
        for (int i = frames.length - 1; i > 0; i--) {
            if ((frames[i].getClassName() + "." + frames[i].getMethodName()).endsWith(from)) {
                start = i;
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < frames.length; i++) {
            // Each frame goes on its own line, as "\n\tat " followed by the frame.
            sb.append("\n\tat ").append(frames[i]);
        }
        return sb.toString();
    }

    private static String text(Object... parts) {
        StringBuilder sb = new StringBuilder();
        // Parts are appended with no separator and null becomes "null", so text("a", 1, null)
        // gives "a1null".
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
