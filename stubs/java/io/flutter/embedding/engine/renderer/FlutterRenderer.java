// Stands in for the Flutter embedding's FlutterRenderer: the listeners told when the UI is displayed.
package io.flutter.embedding.engine.renderer;

import java.util.HashSet;

import unnamed.UiDisplayListener;

public final class FlutterRenderer {
    public final HashSet<UiDisplayListener> listeners = new HashSet<>();

    /**
     * No add method, unlike Flutter's renderer.
     */
    public void removeIsDisplayingFlutterUiListener(UiDisplayListener listener) {
        listeners.remove(listener);
    }
}
