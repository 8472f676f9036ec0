// Stands in for the Flutter embedding's EventChannel.StreamHandler.
package unnamed;

public interface EventStreamHandler {
    /**
     * Flutter's also takes arguments.
     */
    void onListen(EventSink events);

    void onCancel();
}
