/*
 * Runs one session's read loop on the bridge's read executor. The loop keeps at most one
 * UsbRequest queued on the bulk IN endpoint, waits for it in 500 ms slices, and posts a copy of
 * each completed packet to the main thread as a PayloadDelivery. It ends when the bridge is
 * disposed, when sessionCounter moves past this session, or when queuing or waiting fails, and the
 * request is always released.
 */
package unnamed;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

/**
 * The read loop of one session, on the bridge's read executor. Each packet from the bulk IN
 * endpoint is handed to the main thread as a PayloadDelivery. The loop ends when the bridge is
 * disposed or the session has moved on.
 */
public final class CdcReader implements Runnable {
    public final UsbCdcBridge bridge;
    public final long session;
    public final UsbDeviceConnection connection;
    public final CdcEndpoints cdc;

    public CdcReader(UsbCdcBridge bridge, long session, UsbDeviceConnection connection, CdcEndpoints cdc) {
        this.bridge = bridge;
        this.session = session;
        this.connection = connection;
        this.cdc = cdc;
    }

    @Override
    public final void run() {
        UsbCdcBridge owner = this.bridge;
        UsbRequest request = new UsbRequest();
        // The buffer holds one maximum-size packet and is reused for every queue.
        ByteBuffer buffer = ByteBuffer.allocate(this.cdc.readEndpoint.getMaxPacketSize());
        try {
            // If initialize fails, the method returns before anything is queued. The finally block
            // still cancels and closes the request.
            if (!request.initialize(this.connection, this.cdc.readEndpoint)) {
                return;
            }
            boolean queued = false;
            // A newer session bumps sessionCounter, so this loop stops at its next check.
            while (!owner.disposed && owner.sessionCounter.get() == this.session) {
                if (!queued) {
                    buffer.clear();
                    // A failed queue ends the loop rather than spinning on it.
                    if (!request.queue(buffer)) {
                        return;
                    }
                    queued = true;
                }
                // The wait is bounded so the session is checked again every 500 ms; a timed-out
                // request stays queued and is waited on again.
                try {
                    // A null result from requestWait is treated as a failed wait and ends the
                    // loop.
                    if (this.connection.requestWait(500L) == null) {
                        return;
                    }
                } catch (TimeoutException timedOut) {
                    continue;
                }
                // After a completion the request must be queued again on the next pass.
                queued = false;
                // The position has advanced by the number of bytes received.
                owner.pendingDeliveries.incrementAndGet();
                // The payload is copied because the buffer is cleared and requeued at once. For
                // example, 17 bytes received leave position at 17 and give a 17-byte array.
                owner.mainHandler.post(new PayloadDelivery(owner, this.session, Arrays.copyOf(buffer.array(), buffer.position())));
            }
        } finally {
            // The request is cancelled and closed on every exit path.
            request.cancel();
            request.close();
        }
    }
}
