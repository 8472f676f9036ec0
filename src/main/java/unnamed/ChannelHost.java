/*
 * Event-stream handler that publishes the attached listener's sink on its target and withdraws it
 * on cancel.
 */
package unnamed;

/**
 * An event-stream handler chosen by kind. Kind 4, the only kind in use, keeps the BLE event sink
 * on the BleConnectionManager while a listener is attached.
 */
public final class ChannelHost implements EventStreamHandler {
    public final int kind;
    public final Object target;

    public ChannelHost(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onListen(EventSink events) {
        // While no listener is attached, events are dropped.
        ((BleConnectionManager) target).eventSink = events;
    }

    @Override
    public final void onCancel() {
        ((BleConnectionManager) target).eventSink = null;
    }
}
