/*
 * Wraps a list of display features as a value class, so equality, hash and text form all come from
 * the list.
 */
package unnamed;

import java.util.List;

public final class WindowLayoutInfo {
    public final List displayFeatures;

    public WindowLayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        // Requires exactly this class and then compares the lists with List.equals, element by
        // element in order.
        return other != null && WindowLayoutInfo.class.equals(other.getClass()) &&
                displayFeatures.equals(((WindowLayoutInfo) other).displayFeatures);
    }

    @Override
    public final int hashCode() {
        return displayFeatures.hashCode();
    }

    @Override
    public final String toString() {
        // A two-element list renders as "WindowLayoutInfo{ DisplayFeatures[a, b] }".
        return ImmutableLists.joinToString(
                displayFeatures,
                 ", ",
               "WindowLayoutInfo{ DisplayFeatures[",
               "] }",
                   null, 56
        );
    }
}
