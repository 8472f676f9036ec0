package unnamed;

/**
 * The type of a loop's delayed-task queue.
 */
public final class ScheduledQueue {
}
