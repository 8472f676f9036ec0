/*
 * Serves two roles: it resolves a color state list for an integer id from fixed int arrays and
 * theme colors, and it answers pending process-text requests when an activity result arrives. The
 * static helpers arrayContains, createButtonColorStateList and applyColorFilter support the tint
 * lookups. getTintListForDrawableRes tests its cases in a fixed order and returns the first match
 * or null. handleActivityResult gives each listener holding the request code the returned text.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Both constructors fill the same Object fields with different types. getTintListForDrawableRes casts
 * them to int[], so it works only on an instance from the no-arg constructor. handleActivityResult
 * casts to HashSet, so it needs the Activity constructor.
 */
public final class ActivityResultRouter
    implements TintCallback {
    /**
     * Holds an int array when built by the no-arg constructor and the Activity when built by the
     * other one.
     */
    public final Object owner;
    public final Object firstGroup;
    public final Object resultListeners;
    public final Object thirdGroup;
    public final Object fourthGroup;
    public final Object fifthGroup;

    public
    ActivityResultRouter() {
        // These are fixed id groups; getTintListForDrawableRes looks up firstGroup, fourthGroup
        // and fifthGroup.
        this.owner = new int[]{2131165267, 2131165265, 2131165184};
        this.firstGroup = new int[]{2131165208, 2131165249, 2131165215, 2131165210, 2131165211, 2131165214,
                2131165213};
        this.resultListeners = new int[]{2131165264, 2131165266, 2131165201, 2131165257, 2131165258, 2131165260,
                2131165262, 2131165259, 2131165261, 2131165263};
        this.thirdGroup = new int[]{2131165239, 2131165199, 2131165238};
        this.fourthGroup = new int[]{2131165255, 2131165268};
        this.fifthGroup = new int[]{2131165187, 2131165193, 2131165188, 2131165194};
    }

    public
    ActivityResultRouter(
            Activity activity,
            ActivityLifecycle lifecycle) {
        // In this constructor resultListeners is meant to hold ProcessTextPlugin instances, as the
        // cast in handleActivityResult expects; every set starts empty.
        this.firstGroup = new HashSet<>();
        this.resultListeners = new HashSet<>();
        this.thirdGroup = new HashSet<>();
        this.fourthGroup = new HashSet<>();
        this.fifthGroup = new HashSet<>();
        this.owner = activity;
        new HiddenLifecycleReference(lifecycle);
    }

    public static
    boolean arrayContains(int[] ids, int id) {
        // A linear scan; an empty array gives false.
        for (int candidate : ids) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }

    public static
    ColorStateList createButtonColorStateList(Context context, int color) {
        // The four slots are filled in the order disabled, pressed, focused, default.
        // ColorStateList takes the first state set that matches, so EMPTY_STATE_SET must stay last
        // as the fallback.
        int[] colors = new int[4];
        int normal = ThemeColors.getThemeColor(context, 2130903130);
        // The disabled slot uses the disabled variant of a theme attribute, whatever the color
        // argument is.
        colors[0] = ThemeColors.getDisabledThemeColor(context, 2130903128);
        int[][] states = new int[4][];
        states[0] = ThemeColors.DISABLED_STATE_SET;
        states[1] = ThemeColors.PRESSED_STATE_SET;
        int pressed = ColorMath.blend(normal, color);
        states[2] = ThemeColors.FOCUSED_STATE_SET;
        // Pressed and focused both come from the same blend of the theme color with the argument,
        // so the two end up equal.
        int focused = ColorMath.blend(normal, color);
        states[3] = ThemeColors.EMPTY_STATE_SET;
        colors[1] = pressed;
        colors[2] = focused;
        colors[3] = color;
        return new ColorStateList(states, colors);
    }

    public static
    void applyColorFilter(Drawable drawable, int color, PorterDuff.Mode mode) {
        // Mutating first keeps the filter from spreading to other drawables that share the same
        // constant state.
        if (DrawableChecks.shouldMutate(drawable)) {
            drawable = drawable.mutate();
        }
        if (mode == null) {
            // A null mode falls back to TintManager.DEFAULT_TINT_MODE.
            mode = TintManager.DEFAULT_TINT_MODE;
        }
        PorterDuffColorFilter filter;
        // The cache lookup runs under the TintManager class lock, so it is serialized with other
        // code that holds that lock.
        synchronized (TintManager.class) {
            filter = ColorFilterCache.obtain(color, mode);
        }
        drawable.setColorFilter(filter);
    }

    public
    ColorStateList getTintListForDrawableRes(Context context, int n) {
        // Each case returns at once, so an id that appears in several checks gets the first one
        // listed.
        if (n == 2131165204) {
            return context.getColorStateList(
                    2131034132);
        }
        if (n == 2131165254) {
            return context.getColorStateList(
                    2131034135);
        }
        if (n == 2131165253) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList themed = ThemeColors.getThemeColorStateList(context, 2130903135);
            // With a stateful themed list, the disabled color is read from that list; otherwise
            // the disabled theme color is used. In both cases the checked state gets a separate
            // theme color.
            if (themed != null && themed.isStateful()) {
                states[0] = ThemeColors.DISABLED_STATE_SET;
                colors[0] = themed.getColorForState(states[0], 0);
                states[1] = ThemeColors.CHECKED_STATE_SET;
                colors[1] = ThemeColors.getThemeColor(context, 2130903129);
                states[2] = ThemeColors.EMPTY_STATE_SET;
                colors[2] = themed.getDefaultColor();
            } else {
                states[0] = ThemeColors.DISABLED_STATE_SET;
                colors[0] = ThemeColors.getDisabledThemeColor(context, 2130903135);
                states[1] = ThemeColors.CHECKED_STATE_SET;
                colors[1] = ThemeColors.getThemeColor(context, 2130903129);
                states[2] = ThemeColors.EMPTY_STATE_SET;
                colors[2] = ThemeColors.getThemeColor(context, 2130903135);
            }
            return new ColorStateList(states, colors);
        }
        if (n == 2131165192) {
            return createButtonColorStateList(
                    context,
                    ThemeColors.getThemeColor(context, 2130903128));
        }
        // A zero argument gives a zero default color, while the disabled, pressed and focused
        // entries still come from the theme and the blend.
        if (n == 2131165186) {
            return createButtonColorStateList(
                    context,
                    0);
        }
        if (n == 2131165191) {
            return createButtonColorStateList(
                    context,
                    ThemeColors.getThemeColor(context, 2130903126));
        }
        if (n == 2131165251
                || n == 2131165252) {
            return context.getColorStateList(
                    2131034134);
        }
        // The group arrays are consulted only after every single-id case has failed.
        if (arrayContains(
                (int[]) this.firstGroup,
                n)) {
            return ThemeColors.getThemeColorStateList(
                    context,
                    2130903131);
        }
        if (arrayContains(
                (int[]) this.fourthGroup,
                n)) {
            return context.getColorStateList(
                    2131034131);
        }
        if (arrayContains(
                (int[]) this.fifthGroup,
                n)) {
            return context.getColorStateList(
                    2131034130);
        }
        if (n == 2131165248) {
            return context.getColorStateList(
                    2131034133);
        }
        // An id that matches no case gives null.
        return null;
    }

    @SuppressWarnings("unchecked")
    public
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ProcessTextPlugin pending
                : new HashSet<ProcessTextPlugin>((HashSet<ProcessTextPlugin>) this.resultListeners)) {
            HashMap<Integer, MethodResult> requests = pending.pendingResults;
            // Listeners without this request code are skipped; if several listeners hold it, all
            // of them are answered.
            if (!requests.containsKey(requestCode))
                continue;
            String text = null;
            // Any other result, or one without data, answers with null text.
            if (resultCode == Activity.RESULT_OK && data != null) {
                text = data.getStringExtra(Intent.EXTRA_PROCESS_TEXT);
            }
            // The entry is removed before answering, so each request is answered once. For
            // example, RESULT_OK with EXTRA_PROCESS_TEXT "abc" answers "abc" and the method
            // returns true.
            MethodResult result = requests.remove(requestCode);
            result.success(text);
            handled = true;
        }
        return handled;
    }
}
