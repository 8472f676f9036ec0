/*
 * Adapts an existing iterator for use in a for-each loop; every iterator() call hands back that
 * same iterator.
 */
package unnamed;

import java.util.Iterator;

public final class SequenceHelper {
    /** A single-use Iterable over the iterator, read lazily. */
    public static <T> Iterable<T> asIterable(Iterator<T> iterator) {
        return () -> iterator;
    }
}
