/*
 * Client-side proxy for Greeter: greet marshals the name into a "greet" request that expects a
 * response, sends it, and reads the reply string.
 */
package com.ibm.rmi.util;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/** The stub of Greeter, as a stub compiler writes it. */
public class _Greeter_Stub extends Stub implements Greeter {

    public String[] _ids() {
        return new String[] { "RMI:com.ibm.rmi.util.Greeter:0000000000000000" };
    }

    public String greet(String name) throws RemoteException {
        // Loops only on RemarshalException, which asks for the request to be rebuilt and sent
        // again; every other path returns or throws.
        while (true) {
            try {
                OutputStream out = (OutputStream) _request("greet", true);
                out.write_value(name, String.class);
                InputStream in = (InputStream) _invoke(out);
                return (String) in.read_value(String.class);
            } catch (ApplicationException e) {
                // Greet declares no application exceptions, so any one becomes UnexpectedException
                // with its repository id.
                throw new UnexpectedException(e.getId());
            } catch (RemarshalException e) {
                // again
            } catch (SystemException e) {
                // Util maps the CORBA system exception to a RemoteException, which is thrown.
                throw Util.mapSystemException(e);
            }
        }
    }
}
