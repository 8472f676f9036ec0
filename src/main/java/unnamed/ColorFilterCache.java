/*
 * Caches one PorterDuffColorFilter for each pair of color and mode, so equal tints share a filter.
 * The HashMap has no locking of its own, which is why callers must hold the class lock.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.util.HashMap;

/** One filter per (color, mode); callers lock on TintManager.class. */
public final class ColorFilterCache {
    public static final HashMap<Long, PorterDuffColorFilter> filters = new HashMap<>();

    public static PorterDuffColorFilter obtain(int color, PorterDuff.Mode mode) {
        // The mode sits above the 32 color bits, so the color must not be sign-extended into it.
        long key = ((long) mode.ordinal() << 32) | (color & 0xffffffffL);
        // For example, mode ordinal 3 and color 0xFF112233 give the key 0x3FF112233.
        PorterDuffColorFilter filter = filters.get(key);
        if (filter == null) {
            filter = new PorterDuffColorFilter(color, mode);
            filters.put(key, filter);
        }
        return filter;
    }
}
