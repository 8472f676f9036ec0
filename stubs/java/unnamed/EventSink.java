// Stands in for the Flutter embedding's EventChannel.EventSink: events sent to the UI side.
package unnamed;

public interface EventSink {
    /**
     * Lacks Flutter's error and endOfStream.
     */
    void success(Object event);
}
