/*
 * Converts each applied WindowInsets into WindowInsetsCompat and records it as lastInsets,
 * returning the platform insets unchanged.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
  public final View targetView;
  public WindowInsetsCompat lastInsets;

  public InsetsListener(final View view, final InsetsHandler listener) {
    this.targetView = view;
    this.lastInsets = null;
  }

  @Override
  public WindowInsets onApplyWindowInsets(final View view, final WindowInsets insets) {
    final WindowInsetsCompat result = WindowInsetsCompat.toWindowInsetsCompat(insets, view);
    // Below API 30 the helper is applied to the target view on every call, and equal insets return
    // early, leaving lastInsets as it was.
    if (Build.VERSION.SDK_INT < 30) {
      ViewInsetsHelper.apply(insets, this.targetView);
      if (result.equals(this.lastInsets)) {
        return insets;
      }
    }
    this.lastInsets = result;
    return insets;
  }
}
