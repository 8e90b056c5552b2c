package com.ibm.rmi.util;

import com.ibm.rmi.iiop.Connection;

import java.util.TimerTask;

/**
 * Watches a write to a connection: when the write takes longer than the
 * socket write timeout, the task runs, records that it did and closes the
 * connection, so that the blocked write fails.
 */
public class WriteTimerTask extends TimerTask {

    private final Connection connection;

    /**
     * Volatile because the timer thread sets it and the writing thread reads it.
     */
    private volatile boolean status = false;

    public WriteTimerTask(Connection connection) {
        this.connection = connection;
    }

    public void run() {
        // status is set before the close, so a write that then fails can be identified as a
        // timeout.
        status = true;
        connection.close();
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * @return true if the write timed out
     */
    public boolean getStatus() {
        return status;
    }

    public void resetStatus() {
        status = false;
    }
}
