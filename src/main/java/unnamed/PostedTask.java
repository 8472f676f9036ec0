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
            // KIND 0 BODY
        } else {
            // KIND 1 BODY
        }
    }
}
