/*
 * Event loop whose tasks pass through one slot, _queue, which is changed only by compare-and-set.
 * The slot holds null when empty, a single Runnable, a RingTaskQueue once a second task arrives,
 * or the closedQueue sentinel. enqueue, processNextEvent and shutdown each retry their CAS until
 * they see a state they can act on. enqueue wakes the worker thread after adding a task.
 * processNextEvent first tries runQueuedTask and otherwise runs one task from the slot; it returns
 * 0 while work may remain and Long.MAX_VALUE when none does. After shutdown sets the completed
 * flag, new tasks go to the fallback executor.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.locks.LockSupport;

public abstract class SingleThreadEventLoop extends EventLoopBase implements DelaySupport {

    /**
     * Field updaters give CAS access to the volatile fields below without wrapping each one in an
     * atomic object.
     */
    public static final AtomicReferenceFieldUpdater queueUpdater = AtomicReferenceFieldUpdater.newUpdater(SingleThreadEventLoop.class, Object.class, "_queue");

    public static final AtomicReferenceFieldUpdater delayedUpdater = AtomicReferenceFieldUpdater.newUpdater(SingleThreadEventLoop.class, Object.class, "_delayed");

    public static final AtomicIntegerFieldUpdater completedUpdater = AtomicIntegerFieldUpdater.newUpdater(SingleThreadEventLoop.class, "_isCompleted");

    private volatile Object _delayed;

    private volatile Object _queue;

    /**
     * shutdown sets this to 1. Any nonzero value makes enqueue send tasks to the fallback
     * executor.
     */
    private volatile int _isCompleted = 0;

    @Override
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        enqueue(runnable);
    }

    /**
     * enqueue unparks this thread after adding a task, unless this thread is the caller.
     */
    public abstract Thread getWorkerThread();

    @Override
    public final long processNextEvent() {
        // When runQueuedTask reports work, 0 is returned and the slot is not touched.
        if (!runQueuedTask()) {
            Runnable task;
            AtomicReferenceFieldUpdater referenceFieldUpdater = queueUpdater;

            take: while (true) {
                Object queue = referenceFieldUpdater.get(this);
                task = null;

                if (queue == null) {
                    break;
                }
                if (queue instanceof RingTaskQueue) {
                    RingTaskQueue taskQueue = (RingTaskQueue) queue;
                    Object result = taskQueue.poll();

                    // A frozen ring no longer takes part. Its successor from next() is installed,
                    // or another thread's change is accepted, and the poll retries on whatever is
                    // installed.
                    if (result == RingTaskQueue.FROZEN) {
                        // Replace the frozen queue with its successor and retry
                        RingTaskQueue newQueue = taskQueue.next();

                        while (!referenceFieldUpdater.compareAndSet(this, queue, newQueue)) {
                            if (referenceFieldUpdater.get(this) != queue) break;
                        }
                        continue;
                    }
                    task = (Runnable) result;
                } else if (queue != Sentinels.closedQueue) {
                    do {
                        if (referenceFieldUpdater.compareAndSet(this, queue, null)) {
                            task = (Runnable) queue;
                            break take;
                        }
                    } while (referenceFieldUpdater.get(this) == queue);
                    continue;
                }
                // Reached after a ring poll, whose result may be null, or on the closed sentinel,
                // which holds no task.
                break;
            }

            if (task != null) {
                task.run();
                // Returning 0 after running a task makes the caller ask again right away.
                return 0;
            }

            TaskDeque deque = this.pendingTasks;
            // Tasks left in pendingTasks also count as work, so 0 is returned.
            if (deque != null && !deque.isEmpty()) {
                return 0;
            }

            Object queue = queueUpdater.get(this);

            if (queue != null) {
                if (!(queue instanceof RingTaskQueue)) {
                    if (queue == Sentinels.closedQueue) {
                        // A bare Runnable that arrived after the take means work remains; only the
                        // closed sentinel reports none.
                        return Long.MAX_VALUE;
                    }
                    return 0;
                }
                RingTaskQueue taskQueue = (RingTaskQueue) queue;
                long state = RingTaskQueue.stateUpdater.get(taskQueue);

                // Check whether this queue is empty
                if ((int) (0x3fffffffL & state) != (int) ((state & 0xfffffffc0000000L) >> 30)) {
                    return 0;
                }
            }

            // An empty slot or an empty ring leaves nothing to run.
            return Long.MAX_VALUE;
        }

        return 0;
    }

    /**
     * Loops until the task is placed or refused; a refused task falls through to the fallback
     * executor at the end.
     */
    public void enqueue(Runnable runnable) {
        while (true) {
            AtomicReferenceFieldUpdater referenceFieldUpdater = queueUpdater;
            Object queue = referenceFieldUpdater.get(this);

            // The flag is checked on every retry, so a task that races with shutdown still goes to
            // the fallback executor.
            if (completedUpdater.get(this) != 0) {
                break;
            }

            added: {
                // The first task is stored bare, with no ring allocated.
                if (queue == null) {
                    do {
                        if (referenceFieldUpdater.compareAndSet(this, null, runnable)) {
                            break added;
                        }
                    } while (referenceFieldUpdater.get(this) == null);
                    continue;
                }
                if (!(queue instanceof RingTaskQueue)) {
                    if (queue == Sentinels.closedQueue) {
                        break;
                    }
                    // A second task turns the single Runnable into a new ring holding the old task
                    // and then the new one, so order is kept. If the CAS loses, this ring is
                    // discarded and the loop retries.
                    RingTaskQueue taskQueue = new RingTaskQueue(8, true);
                    taskQueue.add((Runnable) queue);
                    taskQueue.add(runnable);

                    do {
                        if (referenceFieldUpdater.compareAndSet(this, queue, taskQueue)) {
                            break added;
                        }
                    } while (referenceFieldUpdater.get(this) == queue);
                    continue;
                }
                RingTaskQueue taskQueue = (RingTaskQueue) queue;
                // An add result of 1 means the ring is frozen and is replaced by next() before
                // retrying. A result of 2 sends the task to the fallback executor, and any other
                // nonzero value retries.
                int mode = taskQueue.add(runnable);

                if (mode != 0) {
                    if (mode != 1) {
                        if (mode != 2) {
                            continue;
                        }
                        break;
                    }
                    // Replace the queue with its successor and retry
                    RingTaskQueue newQueue = taskQueue.next();

                    while (!referenceFieldUpdater.compareAndSet(this, queue, newQueue)) {
                        if (referenceFieldUpdater.get(this) != queue) break;
                    }
                    continue;
                }
            }

            // Unparking is skipped when the worker itself enqueued the task.
            Thread thread = getWorkerThread();
            if (Thread.currentThread() != thread) {
                LockSupport.unpark(thread);
            }
            return;
        }

        // The loop no longer accepts tasks; hand the task over to the fallback executor
        FallbackExecutor.instance.enqueue(runnable);
    }

    /**
     * Uses the same emptiness tests as processNextEvent. The loop is empty when pendingTasks has
     * nothing and the slot is null, closed, or a ring whose two counters are equal; a lone
     * Runnable counts as not empty.
     */
    public final boolean isQueueEmpty() {
        {
            boolean isEmpty;
            TaskDeque deque = this.pendingTasks;
            if (deque == null || deque.isEmpty()) {
                Object queue = queueUpdater.get(this);

                if (queue != null) {
                    if (queue instanceof RingTaskQueue) {
                        RingTaskQueue taskQueue = (RingTaskQueue) queue;
                        long state = RingTaskQueue.stateUpdater.get(taskQueue);

                        // Check whether this queue is empty
                        isEmpty = (int) (0x3fffffffL & state) == (int) ((state & 0xfffffffc0000000L) >> 30);
                    } else {
                        isEmpty = queue == Sentinels.closedQueue;
                    }
                } else {
                    isEmpty = true;
                }
            } else {
                isEmpty = false;
            }

            return isEmpty;
        }
    }

    @Override
    public void shutdown() {
        // The completed flag is raised before the slot is closed, so concurrent enqueues already
        // turn to the fallback executor.
        EventLoopBase.current.set(null);
        completedUpdater.set(this, 1);
        Object closed = Sentinels.closedQueue;
        AtomicReferenceFieldUpdater referenceFieldUpdater = queueUpdater;

        closing:
        while (true) {
            Object queue = referenceFieldUpdater.get(this);

            // An empty slot is closed by installing the sentinel directly.
            if (queue == null) {
                do {
                    if (referenceFieldUpdater.compareAndSet(this, null, closed)) {
                        break closing;
                    }
                } while (referenceFieldUpdater.get(this) == null);

                continue;
            } else if (queue instanceof RingTaskQueue) {
                ((RingTaskQueue) queue).close();
                break;
            } else if (queue == closed) {
                break;
            } else {
                // A lone Runnable is wrapped in a new ring instead of being dropped, so the
                // pending task is kept.
                RingTaskQueue newQueue = new RingTaskQueue(8, true);
                newQueue.add((Runnable) queue);

                do {
                    if (referenceFieldUpdater.compareAndSet(this, queue, newQueue)) {
                        break closing;
                    }
                } while (referenceFieldUpdater.get(this) == queue);
            }
        }

        // Drains until processNextEvent returns a positive value, such as Long.MAX_VALUE for an
        // empty or closed slot.
        while (processNextEvent() <= 0) {

        }
    }
}
