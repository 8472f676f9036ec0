/*
 * Helper that decides whether a drawable needs mutate() before its state is changed.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public final class DrawableChecks {
    /** True when the drawable may share a constant state with others, so it must be mutated first. */
    public static boolean shouldMutate(Drawable drawable) {
        return drawable.getConstantState() != null;
    }
}
