package unnamed;

/** Runs the callback when the UI is displayed, then unregisters itself from the renderer. */
public final class FrameRunnerListener implements UiDisplayListener {
  public final RendererHost owner;
  public final Runnable callback;

  public FrameRunnerListener(RendererHost owner, Runnable callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public final void onUiNoLongerDisplayed() {}

  @Override
  public final void onUiDisplayed() {
    callback.run();
    // Removes itself after the first display, so the callback runs once; with no renderer attached
    // there is nothing to unregister.
    io.flutter.embedding.engine.renderer.FlutterRenderer renderer = owner.renderer;
    if (renderer != null) {
      renderer.removeIsDisplayingFlutterUiListener(this);
    }
  }
}
