/*
 * Accepts a runnable, which is then run by whatever implements dispatch.
 */
package unnamed;

public interface TaskSink {
    void dispatch(Runnable task);
}
