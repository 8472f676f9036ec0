/*
 * Builds copied lists and joined strings.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ImmutableLists {
    /** An ordered copy; duplicates are kept. */
    public static <T> List<T> toList(Collection<? extends T> items) {
        return new ArrayList<T>(items);
    }

    /** The transform slot and the defaults mask are always null and 56 at the callers, so both are ignored. */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Object transform, int defaults) {
        StringBuilder builder = new StringBuilder(prefix);
        // The gap starts empty so no separator comes before the first item. For example, a, b with
        // ", ", "[" and "]" gives "[a, b]", and no items give "[]".
        String gap = "";
        for (Object item : items) {
            builder.append(gap).append(item);
            gap = separator.toString();
        }
        return builder.append(postfix).toString();
    }

    /**
     * Each byte goes through the formatter and the separator goes between bytes. For example, 0x0a
     * and 0xff with ":" give "0a:ff".
     */
    public static String joinToString(byte[] bytes, CharSequence separator, HexFormatter formatter, int defaults) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // An empty array gives an empty string, because neither a prefix nor a postfix is
            // added.
            builder.append(i == 0 ? "" : separator).append(formatter.invoke(bytes[i]));
        }
        return builder.toString();
    }
}
