package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.corba.INSRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.OutputStream;

/**
 * The bootstrap server of an ORB: on the object key INIT it answers other
 * ORBs' get(name), with the object, or nil, and list(), with the names. It
 * serves the ORB's initial references that can be sent, the services
 * published under INS names, and the names and object strings of its
 * properties.
 */
public class BootstrapServer implements ServerSubcontract {

    protected final ORB orb;

    protected final Properties properties;

    /**
     * A bootstrap server on the ORB's listener.
     */
    public BootstrapServer(ORB orb, Properties properties) {
        this(orb, 0, properties);
    }

    /**
     * A bootstrap server on a port of its own as well, unless it is 0.
     */
    public BootstrapServer(ORB orb, int port, Properties properties) {
        this.orb = orb;
        // With no properties, get and list serve only what the INS registry holds.
        this.properties = properties == null ? new Properties() : properties;
        ((SubcontractRegistry) orb.getSubcontractRegistry()).setBootstrapServer(this);
        // A port of 0 or less opens no listener of its own; the server is registered either way.
        if (port > 0) {
            orb.createListener(port);
        }
    }

    private INSRegistry ins() {
        return ((SubcontractRegistry) orb.getSubcontractRegistry()).getINSRegistry();
    }

    private org.omg.CORBA.Object get(String name) {
        // A property wins over the INS registry when a name is in both.
        String object = properties.getProperty(name);
        if (object != null) {
            return orb.string_to_object(object);
        }
        INSRegistry ins = ins();
        // The name's bytes in the platform's default charset form the INS object key. Null, found
        // nowhere, is written back as a nil reference.
        return ins == null ? null
               : (org.omg.CORBA.Object) ins.getServant(new com.ibm.rmi.ObjectKey(name.getBytes()));
    }

    private List<String> list() {
        // Property names come first, defaults included, then the INS names; a name in both is
        // listed twice.
        List<String> names = new ArrayList<String>(properties.stringPropertyNames());
        if (ins() != null) {
            names.addAll(Arrays.asList(ins().list()));
        }
        return names;
    }

    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestReader reader = (ServerRequestReader) request;
        if (reader.getOperation().equals("get")) {
            // The get argument is the one string that follows the request header.
            org.omg.CORBA.Object obj = get(reader.read_string());
            OutputStream reply = reader.createReply();
            reply.write_Object(obj);
            return (ServerResponse) reply;
        }
        if (reader.getOperation().equals("list")) {
            List<String> names = list();
            OutputStream reply = reader.createReply();
            // The list reply is a sequence: its count as a ulong, then each name as a string.
            reply.write_ulong(names.size());
            for (String name : names) {
                reply.write_string(name);
            }
            return (ServerResponse) reply;
        }
        // Any operation other than get and list is refused before anything is done, hence
        // COMPLETED_NO.
        return reader.createSystemExceptionResponse(new BAD_OPERATION(reader.getOperation(),
            1229126553, CompletionStatus.COMPLETED_NO));
    }

    /**
     * @return null: the bootstrap server is where it is asked for
     */
    public IOR locate(ObjectKey key) {
        return null;
    }

    /**
     * No servant is looked up; requests reach this server only through dispatch.
     */
    public Object getServant(ObjectKey key) {
        return null;
    }

    public boolean isServantSupported() {
        return false;
    }

    public Object createObjref(UserKey key, org.omg.CORBA.Object servant, Profile profile) {
        throw new BAD_OPERATION("The bootstrap server makes no references", 1229126553,
                                CompletionStatus.COMPLETED_NO);
    }

    public void destroyObjref(org.omg.CORBA.Object servant) {
        throw new BAD_OPERATION("The bootstrap server makes no references", 1229126553,
                                CompletionStatus.COMPLETED_NO);
    }
}
