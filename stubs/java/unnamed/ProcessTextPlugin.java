// Stands in for the Flutter embedding's text-processing plugin: its open PROCESS_TEXT requests.
package unnamed;

import java.util.HashMap;

public final class ProcessTextPlugin {
    /** Open requests by request code. */
    public final HashMap<Integer, MethodResult> pendingResults = new HashMap<>();
}
