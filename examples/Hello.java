/*
 * Runs as either side of a one-operation CORBA exchange: the server connects a servant to the ORB,
 * writes its stringified reference to a file and blocks serving calls. The client reads that file,
 * attaches a stub to the reference and calls hello once. Both sides share only the repository id
 * and the operation name, with one string sent and one returned.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * An example of the ORB: a server with one operation, hello, a string in
 * and a string out, and a client that calls it.
 *
 *   Hello server &lt;iorfile&gt;         connects the servant, writes its IOR
 *                                    to the file and runs
 *   Hello client &lt;iorfile&gt; &lt;text&gt;  calls hello(text) and prints the reply
 */
public class Hello {

    /**
     * The servant and the stub both report this id from _ids, so the two must agree.
     */
    static final String ID = "IDL:examples/Hello:1.0";

    /** The servant. */
    static class HelloServant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { ID };
        }

        /**
         * Any operation name other than hello gets BAD_OPERATION; for input "World" the reply is
         * "Hello, World!".
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (!op.equals("hello")) {
                throw new org.omg.CORBA.BAD_OPERATION(op);
            }
            String text = in.read_string();
            OutputStream out = rh.createReply();
            out.write_string("Hello, " + text + "!");
            return out;
        }
    }

    /** The stub. */
    static class HelloStub extends ObjectImpl {
        public String[] _ids() {
            return new String[] { ID };
        }

        String hello(String text) {
            // Loops only on RemarshalException, building the request afresh each pass.
            while (true) {
                InputStream in = null;
                try {
                    // True asks for a response, so _invoke waits for the reply.
                    OutputStream out = _request("hello", true);
                    out.write_string(text);
                    in = _invoke(out);
                    return in.read_string();
                } catch (RemarshalException e) {
                    // send it again
                } catch (org.omg.CORBA.portable.ApplicationException e) {
                    // Hello declares no user exceptions, so any that arrives becomes UNKNOWN
                    // carrying its repository id.
                    throw new org.omg.CORBA.UNKNOWN(e.getId());
                } finally {
                    // Runs on every exit, including a retry; in is still null if the send failed.
                    _releaseReply(in);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        // Selects this codebase's ORB rather than the JDK default.
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(new String[0], props);
        if (args.length == 2 && args[0].equals("server")) {
            HelloServant servant = new HelloServant();
            orb.connect(servant);
            Files.write(Paths.get(args[1]), orb.object_to_string(servant).getBytes());
            System.out.println("Hello server is ready");
            // Blocks here serving requests until the ORB shuts down.
            orb.run();
        } else if (args.length == 3 && args[0].equals("client")) {
            // The trim drops whitespace, such as a trailing newline, around the IOR string.
            String ior = new String(Files.readAllBytes(Paths.get(args[1]))).trim();
            HelloStub stub = new HelloStub();
            // Takes the delegate of the generic object so the stub's requests go to the server's
            // reference.
            stub._set_delegate(((ObjectImpl) orb.string_to_object(ior))._get_delegate());
            System.out.println(stub.hello(args[2]));
            orb.destroy();
        } else {
            System.err.println("usage: Hello server <iorfile> | Hello client <iorfile> <text>");
        }
    }
}
