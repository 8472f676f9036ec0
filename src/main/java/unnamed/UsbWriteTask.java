/*
 * Carries one USB frame from the caller to the device and then to a reply, using the done flag to
 * tell its two runs apart. The first run does the blocking transfer off the main thread. The
 * second run lowers the bridge's pendingWrites by one and answers, always on the main thread.
 */
package unnamed;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * One queued frame. It runs twice: first on the write executor, where it sends the frame if its
 * session is still current, then posted to the main thread, where it counts itself off and
 * answers the caller.
 */
public final class UsbWriteTask implements Runnable {
    public final byte[] bytes;
    public final UsbCdcBridge bridge;
    public final Long session;
    public final UsbDeviceConnection connection;
    public final UsbEndpoint endpoint;
    public final MethodResult result;
    public boolean sent;
    public boolean done;

    public UsbWriteTask(byte[] bytes, UsbCdcBridge bridge, Long session, UsbDeviceConnection connection, UsbEndpoint endpoint, MethodResult result) {
        this.bytes = bytes;
        this.bridge = bridge;
        this.session = session;
        this.connection = connection;
        this.endpoint = endpoint;
        this.result = result;
    }

    @Override
    public final void run() {
        if (!this.done) {
            // A frame queued for a session that has since closed is not sent.
            this.sent = this.bridge.sessionCounter.get() == this.session.longValue() && this.connection.bulkTransfer(this.endpoint, this.bytes, this.bytes.length, 500) == this.bytes.length;
            // Set before posting, so the main-thread run takes the answer branch instead of
            // sending again.
            this.done = true;
            this.bridge.mainHandler.post(this);
        } else {
            --this.bridge.pendingWrites;
            if (this.sent) {
                this.result.success(null);
            } else {
                this.result.error("usb_write", "USB write failed", null);
            }
        }
    }
}
