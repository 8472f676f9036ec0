/*
 * Abstract holder of one platform WindowInsets. Subclasses supply the system-gesture,
 * mandatory-gesture and tappable-element insets as CompatInsets, and they take new insets through
 * setInsets.
 */
package unnamed;

import android.view.WindowInsets;

/** Insets impl over one platform WindowInsets. The host wrapper is not kept. */
public abstract class BaseWindowInsets {
    public final WindowInsets platformInsets;

    public BaseWindowInsets(WindowInsetsCompat host, WindowInsets platformInsets) {
        this.platformInsets = platformInsets;
    }

    public abstract CompatInsets getMandatorySystemGestureInsets();

    public abstract CompatInsets getSystemGestureInsets();

    public abstract CompatInsets getTappableElementInsets();

    public abstract void setInsets(CompatInsets insets);
}
