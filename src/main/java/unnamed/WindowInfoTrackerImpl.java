/*
 * Holds the given backend and nothing else; each factory call makes a new tracker, often around a
 * shared backend.
 */
package unnamed;

/** The tracker WindowInfoTrackerFactory builds around a window backend. */
public final class WindowInfoTrackerImpl implements WindowInfoTracker {
    public final WindowBackend backend;

    public WindowInfoTrackerImpl(WindowBackend backend) {
        this.backend = backend;
    }
}
