package com.ibm.rmi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A servant of the tests, with a hand-written stub: each operation takes a
 * string. echo returns it, fail raises what it names (user, system or
 * runtime), sleep waits that many milliseconds, note (oneway) records it.
 * Besides, long add(in long a, inout long b, out string s) returns a + b,
 * doubles b and sets s to "sum".
 */
public class Echo extends ObjectImpl implements InvokeHandler {

    public static final String ID = "IDL:test/Echo:1.0";

    public final BlockingQueue<String> notes = new LinkedBlockingQueue<String>();

    public String[] _ids() {
        return new String[] { ID };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        // add is handled before any string is read, because its arguments are two longs.
        if (op.equals("add")) {
            int a = in.read_long();
            int b = in.read_long();
            OutputStream out = rh.createReply();
            out.write_long(a + b);
            // Reply order follows the signature: the return value, then inout b, then out s.
            out.write_long(2 * b);
            out.write_string("sum");
            return out;
        }
        String arg = in.read_string();
        switch (op) {
        case "echo":
            OutputStream out = rh.createReply();
            out.write_string("echo:" + arg);
            return out;
        case "fail":
            if (arg.equals("user")) {
                // A user exception reply starts with the exception's repository id, followed by
                // its members.
                OutputStream ex = rh.createExceptionReply();
                ex.write_string("IDL:test/Oops:1.0");
                ex.write_string("oops");
                return ex;
            }
            if (arg.equals("system")) {
                throw new NO_PERMISSION("denied", 42, CompletionStatus.COMPLETED_YES);
            }
            throw new IllegalStateException("boom");
        case "sleep":
            try {
                Thread.sleep(Long.parseLong(arg));
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the reply is still sent.
                Thread.currentThread().interrupt();
            }
            return rh.createReply();
        default:
            // Any other operation is treated as oneway: its argument is queued and no reply is
            // made.
            notes.add(arg);
            return null;
        }
    }

    /**
     * The stub: calls an operation with its string argument.
     */
    public static class Stub extends ObjectImpl {
        public String[] _ids() {
            return new String[] { ID };
        }

        public String call(String op, String arg) throws ApplicationException {
            boolean oneway = op.equals("note");
            // A RemarshalException means the request has to be rebuilt and sent again, so the loop
            // retries.
            while (true) {
                try {
                    OutputStream out = _request(op, !oneway);
                    out.write_string(arg);
                    InputStream in = _invoke(out);
                    // A oneway call gives a null stream, and a sleep reply carries no string, so
                    // nothing is read in either case.
                    return in == null || op.equals("sleep") ? null : in.read_string();
                } catch (RemarshalException e) {
                    // again
                }
            }
        }
    }

    /**
     * @return a stub for the object the string names
     */
    public static Stub stub(org.omg.CORBA.ORB orb, String ref) {
        Stub stub = new Stub();
        stub._set_delegate(((ObjectImpl) orb.string_to_object(ref))._get_delegate());
        return stub;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is released when the socket
        // closes on return.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
