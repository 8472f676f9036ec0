/*
 * Lazily starts a single daemon worker that loops over processNextEvent forever. Because the
 * thread is a daemon, it never keeps the process alive.
 */
package unnamed;

import java.util.concurrent.locks.LockSupport;

/**
 * Runs the tasks a closed loop no longer accepts, on one daemon thread started on first use.
 */
public final class FallbackExecutor extends SingleThreadEventLoop implements Runnable {
    public static final FallbackExecutor instance = new FallbackExecutor();

    private Thread thread;

    @Override
    public synchronized Thread getWorkerThread() {
        // Synchronization ensures concurrent first calls start only one thread.
        if (thread == null) {
            thread = new Thread(this, "FallbackExecutor");
            thread.setDaemon(true);
            thread.start();
        }
        return thread;
    }

    @Override
    public void run() {
        while (true) {
            // A positive result parks the thread until it is unparked, interrupted or woken
            // spuriously. Zero or less processes the next event at once.
            if (processNextEvent() > 0) LockSupport.park(this);
        }
    }
}
