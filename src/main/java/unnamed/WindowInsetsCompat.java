/*
 * Wraps a WindowInsets value so the wrapper compares and hashes by the wrapped object. Null insets
 * are allowed: two wrappers of null are equal and hash to 0.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;

/** Wraps the platform insets; two wrappers are equal when the wrapped insets are. */
public final class WindowInsetsCompat {
    public final WindowInsets platformInsets;

    public WindowInsetsCompat(WindowInsets platformInsets) {
        this.platformInsets = platformInsets;
    }

    /** The view is accepted, but no root-view data is read from it. */
    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets, View view) {
        // Always a new wrapper; equal inputs give equal wrappers, not the same object.
        return new WindowInsetsCompat(insets);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WindowInsetsCompat
                && Objects.equals(platformInsets, ((WindowInsetsCompat) other).platformInsets);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(platformInsets);
    }
}
