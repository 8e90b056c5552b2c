package com.ibm.CORBA.iiop;

import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.Delegate;

/**
 * The delegate of RMI-IIOP stubs, named by the system property
 * javax.rmi.CORBA.StubClass. A stub is serialized as its IOR, and a stub
 * read back is connected by connect().
 */
public class StubDelegateImpl implements StubDelegate {

    /** The IORs of stubs read back and not yet connected. */
    private static final Map<Stub, String> unconnected =
        Collections.synchronizedMap(new WeakHashMap<Stub, String>());

    /**
     * A stub with no delegate throws BAD_OPERATION; here null stands for unconnected.
     */
    private static Delegate delegate(Stub self) {
        try {
            return self._get_delegate();
        } catch (BAD_OPERATION e) {
            return null;
        }
    }

    /**
     * For connected stubs only: the delegate must be a ClientSubcontract.
     */
    private static String ior(Stub self) {
        return ((ClientSubcontract) self._get_delegate()).marshal().stringify();
    }

    public int hashCode(Stub self) {
        // Unconnected stubs hash by identity, connected ones by their IOR string.
        return delegate(self) == null ? System.identityHashCode(self) : ior(self).hashCode();
    }

    public boolean equals(Stub self, Object other) {
        // An unconnected stub equals only itself.
        return self == other || (other instanceof Stub && delegate(self) != null
                                 && delegate((Stub) other) != null && self._is_equivalent((Stub) other));
    }

    public String toString(Stub self) {
        Delegate d = delegate(self);
        return self.getClass().getName() + (d == null ? "[unconnected]" : "[" + ior(self) + "]");
    }

    /**
     * Connects the stub: one read back gets its IOR, one made for a Tie its
     * Tie's delegate, connecting the Tie if need be. A stub connected to
     * another ORB cannot be connected again.
     */
    public void connect(Stub self, org.omg.CORBA.ORB orb) throws RemoteException {
        Delegate d = delegate(self);
        // Runs before the null check, so a stub holding the disconnected delegate is rejected
        // before anything else.
        Utility.checkNotDisconnectedDelegate("StubDelegateImpl.connect", d);
        if (d != null) {
            // Connecting again to the same ORB does nothing.
            if (d.orb(self) != orb) {
                throw new RemoteException("The stub is connected to another ORB");
            }
            return;
        }
        // Removed, not just read: an IOR read back is used once, and afterwards the stub has a
        // delegate.
        String ior = unconnected.remove(self);
        if (ior != null) {
            self._set_delegate(((org.omg.CORBA.portable.ObjectImpl) orb.string_to_object(ior))._get_delegate());
            return;
        }
        // Otherwise the stub must belong to a Tie; the Tie is joined to the ORB first so that
        // thisObject has a delegate to share.
        javax.rmi.CORBA.Tie tie = Utility.tieForStub(self);
        if (tie == null) {
            throw new RemoteException("The stub is neither read back nor made for a Tie");
        }
        tie.orb(orb);
        self._set_delegate(((org.omg.CORBA.portable.ObjectImpl) tie.thisObject())._get_delegate());
    }

    public void readObject(Stub self, ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Only stored here; the stub stays unconnected until connect is called with an ORB.
        unconnected.put(self, in.readUTF());
    }

    public void writeObject(Stub self, ObjectOutputStream out) throws IOException {
        // An unconnected stub has no IOR to write.
        if (delegate(self) == null) {
            throw new IOException("An unconnected stub cannot be written");
        }
        out.writeUTF(ior(self));
    }
}
