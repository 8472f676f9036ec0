/*
 * A bounded FIFO of runnables whose head, tail and flags all live in one long, changed only under
 * the object's lock. Adders stop at a frozen ring and move on to next(), which builds the doubled
 * successor once and copies the pending tasks into it. poll returns FROZEN to tell consumers to
 * switch as well. Closing marks this ring and its successor.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * A fixed ring of tasks. State: head in bits 0-29, tail in bits 30-59, frozen bit 60, closed bit
 * 61. A full ring freezes; its successor, twice the size, takes the remaining tasks.
 */
public final class RingTaskQueue {
    public static final Object FROZEN = new Object();
    public static final AtomicLongFieldUpdater<RingTaskQueue> stateUpdater = AtomicLongFieldUpdater.newUpdater(RingTaskQueue.class, "_state");
    public static final long FROZEN_BIT = 1L << 60;
    public static final long CLOSED_BIT = 1L << 61;

    private volatile long _state;
    public final Object[] slots;
    public final boolean singleConsumer;
    public RingTaskQueue successor;

    public RingTaskQueue(int capacity, boolean singleConsumer) {
        this.slots = new Object[capacity];
        this.singleConsumer = singleConsumer;
    }

    /** 0 when stored, 1 when frozen or full (then frozen), 2 when closed. */
    public synchronized int add(Runnable task) {
        long state = _state;
        if ((state & CLOSED_BIT) != 0) return 2;
        if ((state & FROZEN_BIT) != 0) return 1;
        int head = (int) (state & 0x3fffffffL);
        int tail = (int) ((state >> 30) & 0x3fffffffL);
        // One slot always stays empty, so that head == tail means empty: a ring of 4 holds 3
        // tasks, and the fourth add freezes it.
        int nextTail = (tail + 1) % slots.length;
        if (nextTail == head) {
            _state = state | FROZEN_BIT;
            return 1;
        }
        slots[tail] = task;
        // Only the tail bits are replaced; head and both flags keep their values.
        _state = (state & ~(0x3fffffffL << 30)) | ((long) nextTail << 30);
        return 0;
    }

    /** The oldest task, null when empty, or FROZEN. */
    public synchronized Object poll() {
        long state = _state;
        if ((state & FROZEN_BIT) != 0) return FROZEN;
        int head = (int) (state & 0x3fffffffL);
        int tail = (int) ((state >> 30) & 0x3fffffffL);
        if (head == tail) return null;
        Object task = slots[head];
        // The slot is cleared so that the ring holds no reference to a task already taken.
        slots[head] = null;
        _state = (state & ~0x3fffffffL) | ((head + 1) % slots.length);
        return task;
    }

    /** Freezes this ring and returns its one successor, holding the remaining tasks in order. */
    public synchronized RingTaskQueue next() {
        long state = _state |= FROZEN_BIT;
        if (successor == null) {
            RingTaskQueue queue = new RingTaskQueue(slots.length * 2, singleConsumer);
            int tail = (int) ((state >> 30) & 0x3fffffffL);
            // Copies from head to tail, wrapping around, so the successor starts in the same
            // order. With twice the slots, these adds can never freeze it.
            for (int i = (int) (state & 0x3fffffffL); i != tail; i = (i + 1) % slots.length) {
                queue.add((Runnable) slots[i]);
            }
            if ((state & CLOSED_BIT) != 0) queue.close();
            successor = queue;
        }
        return successor;
    }

    /** Refuses later adds; stored tasks still poll. A successor is closed too. */
    public synchronized void close() {
        _state |= CLOSED_BIT;
        if (successor != null) successor.close();
    }
}
