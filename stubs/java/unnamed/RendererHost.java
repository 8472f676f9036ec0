// Stands in for the Flutter embedding's render surface view, which holds the attached renderer.
package unnamed;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class RendererHost {
    /** Null until a renderer is attached. */
    public FlutterRenderer renderer;
}
