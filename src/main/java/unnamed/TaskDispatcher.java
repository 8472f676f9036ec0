/*
 * Each dispatch adds the task to a thread-safe queue and submits one new PostedTask bound to this
 * dispatcher to the executor. dispatch never touches the running flag.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskDispatcher implements TaskSink {

    public final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();

    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ExecutorService executor;

    public
    TaskDispatcher(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public final
    void dispatch(Runnable task) {
        pending.add(task);
        PostedTask runner = new PostedTask(1, this);
        executor.execute(runner);
    }
}
