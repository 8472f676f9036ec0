/*
 * Reads colors from the theme of a given context and derives a disabled variant. It also holds
 * shared state-set arrays for building tint lists, listed in order of priority.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Theme attribute lookups for the tint lists, and the state sets the lists use. */
public final class ThemeColors {
    /**
     * The negated attribute matches a view that is not enabled.
     */
    public static final int[] DISABLED_STATE_SET = new int[]{-android.R.attr.state_enabled};
    public static final int[] PRESSED_STATE_SET = new int[]{android.R.attr.state_pressed};
    public static final int[] FOCUSED_STATE_SET = new int[]{android.R.attr.state_focused};
    public static final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_checked};
    // Matches every state, so it is the last fallback of a list.
    public static final int[] EMPTY_STATE_SET = new int[0];

    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An unset attribute yields 0, which is fully transparent black.
            return values.getColor(0, 0);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            values.recycle();
        }
    }

    /** Null when the attr is unset. */
    public static ColorStateList getThemeColorStateList(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColorStateList(0);
        } finally {
            values.recycle();
        }
    }

    /** The theme color with its alpha multiplied by the theme's android:disabledAlpha. */
    public static int getDisabledThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        int color = getThemeColor(context, attr);
        // Scales the alpha by disabledAlpha and keeps the color's RGB: alpha 255 with 0.38 gives
        // 97.
        int alpha = Math.round(Color.alpha(color) * value.getFloat());
        return (alpha << 24) | (color & 0xffffff);
    }
}
