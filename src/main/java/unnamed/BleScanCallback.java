/*
 * Forwards scan hits to the manager's handler, one task for each result, so scan bookkeeping stays
 * on that thread.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * Posts each scan hit to the manager's handler. ChannelTask's last kind records it while this
 * callback is still the manager's. A failed scan is not reported: the 6 s timer ends it anyway.
 */
public final class BleScanCallback extends ScanCallback {
    public final BleConnectionManager manager;

    public BleScanCallback(BleConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        // Batch results are not overridden here, so only single hits are ever posted.
        manager.handler.post(new ChannelTask(manager, this, result, 6));
    }
}
