/*
 * Process-wide counter, and the first id it hands out is 1.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class DispatchIds {
    /** incrementAndGet gives each tracked event a unique id. */
    public static final AtomicLong counter = new AtomicLong();
}
