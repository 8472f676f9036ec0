package unnamed;

import android.bluetooth.BluetoothGatt;

/**
 * Runs one GATT callback on the client. Kind 0 handles an MTU result, and any other kind handles a
 * connection state change.
 */
public final class GattCallbackTask implements Runnable {
    public final int kind;

    public final BleConnectionManager client;

    public final BluetoothGatt gatt;

    public final int sessionId;

    public final int status;

    public final int newState;

    public GattCallbackTask(BleConnectionManager client, BluetoothGatt gatt, int sessionId, int status, int newState, int kind) {
        this.kind = kind;
        this.client = client;
        this.gatt = gatt;
        this.sessionId = sessionId;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            if (client.gatt == gatt) {
                if (sessionId == client.sessionCounter) {
                    // Acts only while waiting for the MTU. A successful value is clamped to
                    // 23–517, so 600 becomes 517. Service discovery follows even when the MTU
                    // result failed.
                    if (Equality.isEqual(client.connectionState, "mtu")) {
                        if (status == 0) {
                            client.mtu = Equality.clamp(newState, 23, 517);
                        }
                        client.connectionState = "services";
                        if (!gatt.discoverServices()) {
                            client.disconnect("Cannot discover BLE service");
                        }
                    }
                }
            }
            break;
        }
        default: {
            if (client.gatt == gatt && sessionId == client.sessionCounter) {
                if (status == 0) {
                    // Status 0 with state 2 (connected) requests MTU 517, and if that request
                    // cannot start, service discovery begins at once. Other nonzero states change
                    // nothing. State 0 or a failed status disconnects, with the status in the
                    // message.
                    int state = newState;
                    if (state != 0) {
                        if (state == 2) {
                            client.connectionState = "mtu";
                            if (!gatt.requestMtu(517)) {
                                client.connectionState = "services";
                                if (!gatt.discoverServices()) {
                                    client.disconnect("Cannot discover BLE service");
                                }
                            }
                        }
                        return;
                    }
                }
                StringBuilder stringBuilder = new StringBuilder("Bluetooth link lost (");
                stringBuilder.append(status);
                stringBuilder.append(')');
                client.disconnect(stringBuilder.toString());
                return;
            }
            // A state callback for a replaced gatt or an older session closes that gatt.
            gatt.close();
            break;
        }
        }
    }
}
