/*
 * Abstract dispatcher: subclasses dispatch tasks, process events and shut down, while
 * runQueuedTask drains pendingTasks one task per call on the calling thread.
 */
package unnamed;

/**
 * Base of the event loops: a dispatcher with an optional deque of queued tasks run first.
 */
public abstract class EventLoopBase {
    // The loop serving this thread, cleared on shutdown.
    public static final ThreadLocal<EventLoopBase> current = new ThreadLocal<>();

    public TaskDeque pendingTasks;

    public abstract void dispatch(CoroutineContext context, Runnable runnable);

    public abstract long processNextEvent();

    public abstract void shutdown();

    public final boolean runQueuedTask() {
        TaskDeque deque = pendingTasks;
        if (deque == null || deque.isEmpty()) return false;
        ((Runnable) deque.removeFirst()).run();
        return true;
    }
}
