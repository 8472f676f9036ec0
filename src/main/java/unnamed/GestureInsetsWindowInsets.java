/*
 * Lazily converts the platform's gesture and tappable-element insets into CompatInsets on first
 * request and then returns the cached object. Each getter fills only its own field, and setInsets
 * is ignored.
 */
package unnamed;

import android.view.WindowInsets;

/** Insets impl for API 29+ that exposes system-gesture and tappable-element insets. */
public class GestureInsetsWindowInsets extends BaseWindowInsets {
  /**
   * Null until the matching getter first runs; after that the converted value is reused.
   */
  public CompatInsets systemGestureInsets = null;
  public CompatInsets mandatorySystemGestureInsets = null;
  public CompatInsets tappableElementInsets = null;

  public GestureInsetsWindowInsets(WindowInsetsCompat windowInsetsCompat, WindowInsets windowInsets) {
    super(windowInsetsCompat, windowInsets);
  }

  @Override
  public CompatInsets getMandatorySystemGestureInsets() {
    if (mandatorySystemGestureInsets == null)
      mandatorySystemGestureInsets =
          CompatInsets.fromPlatform(platformInsets.getMandatorySystemGestureInsets());
    return mandatorySystemGestureInsets;
  }

  @Override
  public CompatInsets getSystemGestureInsets() {
    if (systemGestureInsets == null)
      systemGestureInsets = CompatInsets.fromPlatform(platformInsets.getSystemGestureInsets());
    return systemGestureInsets;
  }

  @Override
  public CompatInsets getTappableElementInsets() {
    if (tappableElementInsets == null)
      tappableElementInsets = CompatInsets.fromPlatform(platformInsets.getTappableElementInsets());
    return tappableElementInsets;
  }

  /**
   * A no-op, so values cached by the getters are never replaced through this call.
   */
  @Override
  public void setInsets(CompatInsets insets) {}
}
