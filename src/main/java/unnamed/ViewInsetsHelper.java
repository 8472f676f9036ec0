/*
 * Hands window insets straight to View.onApplyWindowInsets and drops the insets it returns.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public final class ViewInsetsHelper {
    /** Applies the insets to the view the platform way. */
    public static void apply(WindowInsets insets, View view) {
        view.onApplyWindowInsets(insets);
    }
}
