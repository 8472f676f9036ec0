/*
 * A thread-safe lazy value.
 */
package unnamed;

import java.util.function.Supplier;

/** Runs its initializer once, on the first getValue, keeps the result and drops the initializer. */
public final class LazyHolder {
    public Supplier initializer;
    public Object value;

    public LazyHolder(Supplier initializer) {
        this.initializer = initializer;
    }

    public synchronized Object getValue() {
        if (initializer != null) {
            // If the initializer throws, it is kept and the next call tries again. A null result
            // is cached like any other.
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
