/*
 * A small runnable chosen by kind, posted either to end a scan when its time is up or to drain a
 * queue.
 */
package unnamed;

/**
 * Kind 0 ends a BLE scan when its time is up; kind 1 drains a TaskDispatcher's queue.
 */
public final class PostedTask implements Runnable {
    public final int kind;
    public final Object owner;

    public PostedTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            // The normal end of a scan: the caller gets the devices found.
            ((BleConnectionManager) owner).stopScan(null);
        } else {
            // One runner at a time drains in FIFO order; the re-check after the release catches
            // items added while it was releasing.
            TaskDispatcher d = (TaskDispatcher) owner;
            // A caller that loses the compareAndSet returns at once, leaving its item to the
            // runner that holds the flag.
            while (!d.pending.isEmpty() && d.running.compareAndSet(false, true)) {
                try {
                    Runnable r;
                    while ((r = d.pending.poll()) != null) r.run();
                } finally {
                    d.running.set(false);
                }
            }
        }
    }
}
