/*
 * Gives tint the SRC_IN mode by default, so the tint keeps the drawable's alpha and replaces its
 * color.
 */
package unnamed;

import android.graphics.PorterDuff;

/** Holds the default tint mode. The class is also the lock of the color filter cache. */
public final class TintManager {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
}
