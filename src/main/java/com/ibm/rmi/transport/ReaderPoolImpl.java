/*
 * Creates and stops one reader thread per ORB connection. addConnection builds a daemon
 * ReaderThread inside a privileged action, placing it in the ORB's thread group. If that raises
 * SecurityException, it builds the thread without a group instead. It then starts the thread and
 * returns it as an opaque handle. removeConnection takes that handle back, sets the thread's
 * shutdown flag and interrupts it.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ras.Utility;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * Thread pool for servicing RMI and IIOP reads.
 */
public class ReaderPoolImpl extends ReaderPoolBase {

    /**
     * Starts a daemon reader thread for the given connection.
     * 
     * @param conn ORBConnection to add to the pool
     * @return the started reader thread
     */
    public Object addConnection(ORBConnection conn) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "addConnection:187", conn);
        }

        final ThreadGroup finalThreadGroup = fOrb.threadGroup();
        // Every reader thread of this ORB shares this prefix, built from the ORB load time and
        // instance number.
        final String finalThreadName = "P=" + ORB.orbLoadTime + ":" + "O=" + fOrb.thisInstanceNumber + ":";
        // The anonymous PrivilegedAction classes can only capture final locals, hence the copy of
        // conn.
        final ORBConnection finalConn = conn;
        ReaderThread tmpThreadRef;
        try {
            tmpThreadRef = (ReaderThread) java.security.AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    ReaderThread rt = new ReaderThread(finalThreadGroup,
                                                       finalConn,
                                                       finalThreadName);
                    // Daemon status keeps open connections from holding the JVM alive at exit.
                    rt.setDaemon(true);
                    return rt;
                }
            });
        } catch (SecurityException se) { // ThreadGroup could bubble up a security exception to us.
            ORBRas.orbTrcLogger.exception(4104L, this, "addConnection:223", se);
            // The fallback omits the thread group; a SecurityException thrown here is not caught
            // and reaches the caller.
            tmpThreadRef = (ReaderThread) java.security.AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    ReaderThread rt = new ReaderThread(finalConn, finalThreadName);
                    rt.setDaemon(true);
                    return rt;
                }
            });
        }

        if (tmpThreadRef != null) {
            tmpThreadRef.start();
        } else {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "addConnection:247", "problem starting ReaderThread");
            }
            // COMPLETED_NO reports that no reader was started for this connection.
            throw new INTERNAL(Utility.getMessage("ReaderPoolImpl.CouldNotInstantiateReader"), 1229125011, CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "addConnection:260", tmpThreadRef.getName() );
        }
        return tmpThreadRef;
    }

    /**
     * Shuts down the reader thread of a connection.
     * 
     * @param conn connection being removed
     * @param threadRef reader thread returned by addConnection
     */
    public void removeConnection(ORBConnection conn, Object threadRef) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "removeConnection:277", threadRef);
        }
        // A null handle is ignored, so the call then only traces entry and exit.
        if (threadRef != null) {
            ReaderThread thread = (ReaderThread) threadRef;
            // The flag is set before the interrupt, so it is already true when the thread is
            // interrupted.
            thread.shutdown = true;
            thread.interrupt();
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "removeConnection:293");
        }
    }
}
