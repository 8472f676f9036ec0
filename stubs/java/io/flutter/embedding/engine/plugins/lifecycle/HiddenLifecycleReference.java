// Stands in for the Flutter embedding's HiddenLifecycleReference: a holder of the host lifecycle.
package io.flutter.embedding.engine.plugins.lifecycle;

import unnamed.ActivityLifecycle;

public final class HiddenLifecycleReference {
    /**
     * Flutter's exposes getLifecycle() instead.
     */
    public final ActivityLifecycle lifecycle;

    public HiddenLifecycleReference(ActivityLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
