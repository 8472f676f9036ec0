package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

/**
 * Runs one GATT callback on the client. Kind 0 handles an MTU result, 2 the identity read, 3 the
 * notification descriptor write, 4 a characteristic write, and any other kind (1) a connection state
 * change.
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
                    if (Equality.areEqual(client.connectionState, "mtu")) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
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
        case 2: {
            // The identity read answers in the "info" state; its value is not kept. Notifications
            // are enabled next: locally, then on the board through its config descriptor.
            if (client.gatt != gatt || sessionId != client.sessionCounter || !Equality.areEqual(client.connectionState, "info")) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                client.disconnect("Cannot read Pakar identity");
                return;
            }
            client.connectionState = "notify";
            BluetoothGattCharacteristic notify = client.notifyCharacteristic;
            BluetoothGattDescriptor descriptor = notify.getDescriptor(BleConnectionManager.CLIENT_CONFIG_DESCRIPTOR);
            if (!gatt.setCharacteristicNotification(notify, true) || descriptor == null
                    || !descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || !gatt.writeDescriptor(descriptor)) {
                client.disconnect("Cannot enable Pakar notifications");
            }
            break;
        }
        case 3: {
            // The descriptor write ends the connect: writes open, the timeout is dropped, and
            // only now is the caller answered, so its first write meets no GATT operation in
            // progress.
            if (client.gatt != gatt || sessionId != client.sessionCounter || !Equality.areEqual(client.connectionState, "notify")) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                client.disconnect("Cannot enable Pakar notifications");
                return;
            }
            client.connectionState = "ready";
            client.writesOpen = true;
            if (client.connectTimeout != null) client.handler.removeCallbacks(client.connectTimeout);
            client.connectTimeout = null;
            MethodResult result = client.connectResult;
            client.connectResult = null;
            if (result != null) {
                result.success(MapUtils.mapOf(
                        new KeyValue("session", client.sessionCounter),
                        new KeyValue("mtu", client.mtu)));
            }
            break;
        }
        case 4: {
            // A finished write answers its request and starts the next one. A failed write
            // drops the link; pendingWrite is still set, so it fails with the rest.
            if (client.gatt != gatt || sessionId != client.sessionCounter || !Equality.areEqual(client.connectionState, "ready")
                    || client.pendingWrite == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                client.disconnect("GATT write failed; no replay");
                return;
            }
            if (client.writeTimeout != null) client.handler.removeCallbacks(client.writeTimeout);
            client.writeTimeout = null;
            BleWriteRequest request = client.pendingWrite;
            client.pendingWrite = null;
            request.result.success(null);
            client.drainWriteQueue();
            break;
        }
        default: {
            if (client.gatt == gatt && sessionId == client.sessionCounter) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Status 0 with state 2 (connected) requests MTU 517, and if that request
                    // cannot start, service discovery begins at once. Other nonzero states change
                    // nothing. State 0 or a failed status disconnects, with the status in the
                    // message.
                    if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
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
                client.disconnect("Bluetooth link lost (" + status + ")");
                return;
            }
            // A state callback for a replaced gatt or an older session closes that gatt.
            gatt.close();
            break;
        }
        }
    }
}
