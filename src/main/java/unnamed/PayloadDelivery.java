package unnamed;

public final class PayloadDelivery implements Runnable {
    public final UsbCdcBridge bridge;
    public final long session;
    public final byte[] payload;

    public PayloadDelivery(UsbCdcBridge bridge, long session, byte[] payload) {
        this.bridge = bridge;
        this.session = session;
        this.payload = payload;
    }

    @Override
    public final void run() {
        UsbCdcBridge owner = this.bridge;
        // The pending-delivery count drops before the checks, so a delivery is counted off even when
        // its payload is discarded.
        owner.pendingDeliveries.decrementAndGet();
        // Payloads are dropped if the bridge is disposed, the session has moved on, or no sink is
        // attached.
        if (!owner.disposed && owner.sessionCounter.get() == session) {
            EventSink eventSink = owner.eventSink;
            if (eventSink == null) {
                return;
            }
            eventSink.success(MapUtils.mapOf(new KeyValue[]{new KeyValue("session", Long.valueOf(session)), new KeyValue("bytes", payload)}));
        }
    }
}
