/*
 * Declares a two-call listener contract with no arguments and no return values.
 */
package unnamed;

/** Told by the renderer when the UI starts and stops being displayed. */
public interface UiDisplayListener {
    void onUiDisplayed();

    void onUiNoLongerDisplayed();
}
