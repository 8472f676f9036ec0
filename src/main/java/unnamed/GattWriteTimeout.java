/*
 * Scheduled guard on a single GATT write that disconnects the manager if the write is still
 * pending when the guard runs.
 */
package unnamed;

/**
 * Kind 1, the only kind in use, ends a GATT write that has not finished in time. It acts only
 * while its request is still the pending one.
 */
public final class GattWriteTimeout implements Runnable {
    public final int kind;
    public final BleConnectionManager manager;
    public final BleWriteRequest request;

    public GattWriteTimeout(int kind, BleConnectionManager manager, BleWriteRequest request) {
        this.kind = kind;
        this.manager = manager;
        this.request = request;
    }

    @Override
    public final void run() {
        // disconnect fails the pending write and the queue with ble_stale; nothing is retried.
        if (manager.pendingWrite == request) {
            manager.disconnect("GATT write timed out; no replay");
        }
    }
}
