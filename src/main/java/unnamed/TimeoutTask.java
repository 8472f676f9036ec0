/*
 * Runs one of two delayed jobs, chosen by kind. Kind 0 sends installResult on
 * ApkTransferController.instance with the intent's session_id (-1 when the extra is absent) and
 * the stored status, and sends nothing when no channel is set. Kind 1 disconnects the manager, but
 * only when its sessionCounter still equals the session captured when the task was built.
 */
package unnamed;

import android.content.Intent;

/**
 * Kind 0 hands an installer status to the UI side; kind 1 ends a BLE connection attempt that
 * took too long.
 */
public final class TimeoutTask implements Runnable {
    public final int kind;
    public final Intent intent;
    public final int status;
    public final int session;
    public final BleConnectionManager manager;

    /**
     * Used for installer results; session and manager stay unset, so only kind 0 fits this
     * constructor.
     */
    public TimeoutTask(Intent intent, int status, int kind) {
        this.kind = kind;
        this.intent = intent;
        this.status = status;
        this.session = 0;
        this.manager = null;
    }

    public TimeoutTask(int session, BleConnectionManager manager) {
        this.kind = 1;
        this.intent = null;
        this.status = 0;
        this.session = session;
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            // Only the session and status go to the UI side; "status" reads the full receipt.
            MessageChannel channel = ApkTransferController.instance;
            if (channel != null) {
                channel.invokeMethod("installResult", MapUtils.mapOf(
                        new KeyValue("session_id", intent.getIntExtra("session_id", -1)),
                        new KeyValue("status", status)));
            }
        } else {
            // Only the attempt of the current session is ended; a newer connect keeps its own.
            if (manager.sessionCounter == session) {
                manager.disconnect("Bluetooth connection timed out");
            }
        }
    }
}
