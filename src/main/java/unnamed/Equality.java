/*
 * Small static helpers for comparison, bounding and one-element lists.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Null-safe comparison helpers shared by the controllers.
 */
public abstract class Equality {
    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal, and a null is never equal to a non-null value.
        return first == null ? second == null : first.equals(second);
    }

    public static int clamp(int value, int min, int max) {
        // For example, clamp(15, 0, 10) gives 10. If min exceeds max, min wins.
        return Math.max(min, Math.min(value, max));
    }

    public static <T> List<T> singletonList(T element) {
        return Collections.singletonList(element);
    }
}
