package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.WorkUnit;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default ThreadPool plugin, sized by the ORB's com.ibm.CORBA.ThreadPool
 * properties. A growable pool starts a new thread when all are busy; any
 * other pool queues the work once it has its maximum of threads. Idle
 * threads end after the inactivity timeout; in a growable pool, only those
 * beyond the minimum.
 */
public class ThreadPoolImpl implements ThreadPool {

    private ThreadPoolExecutor executor;

    public void init(ORB orb) {
        final ThreadGroup group = orb.threadGroup();
        final String prefix = "P=" + ORB.orbLoadTime + ":O=" + orb.thisInstanceNumber + ":WT=";
        final AtomicInteger count = new AtomicInteger();
        // A negative timeout keeps idle threads forever. Any other value is raised to at least 1
        // ms, because allowCoreThreadTimeOut rejects a zero keep-alive.
        long timeout = orb.getThreadPoolTimeOut() < 0 ? Long.MAX_VALUE
                       : Math.max(1, orb.getThreadPoolTimeOut());
        int min = orb.getThreadPoolMinSize();
        if (orb.getThreadPoolIsGrowable()) {
            // The SynchronousQueue holds no work, so each task goes to an idle thread or to a new
            // one.
            executor = new ThreadPoolExecutor(min, Integer.MAX_VALUE, timeout,
                                              TimeUnit.MILLISECONDS,
                                              new SynchronousQueue<Runnable>());
        } else {
            // ThreadPoolExecutor rejects a maximum below 1.
            int max = Math.max(1, orb.getThreadPoolMaxSize());
            executor = new ThreadPoolExecutor(max, max, timeout, TimeUnit.MILLISECONDS,
                                              new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(timeout != Long.MAX_VALUE);
        }
        executor.setThreadFactory(r -> {
            Thread t = new Thread(group, r, prefix + count.incrementAndGet());
            // Daemon threads, so the pool does not keep the JVM running.
            t.setDaemon(true);
            return t;
        });
    }

    public void startWorkerThread(final WorkUnit workUnit) {
        executor.execute(workUnit::doWork);
    }

    public void cleanup() {
        // Queued work still runs; later startWorkerThread calls are rejected.
        executor.shutdown();
    }
}
