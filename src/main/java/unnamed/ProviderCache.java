/*
 * Holds the fallback window backend singleton. instance is volatile, so a value published under
 * lock is seen by other threads.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

/** The shared fallback backend, created at most once under lock. */
public final class ProviderCache implements WindowBackend {
    public static volatile ProviderCache instance;
    public static final ReentrantLock lock = new ReentrantLock();
    /** The vendor window extension, or null when there is none. */
    public final DeviceExtension extension;

    public ProviderCache(DeviceExtension extension) {
        this.extension = extension;
    }
}
