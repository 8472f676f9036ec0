/*
 * Handles the outcome of GATT service discovery for a BLE connection manager. It drops stale
 * results, then looks up the write, notify and read characteristics in one service. When discovery
 * succeeded and the write and notify properties are present, it moves the state to "info" and
 * starts reading the read characteristic. Any other outcome disconnects with an error.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public final class ServicesDiscoveredTask implements Runnable {
    public final BleConnectionManager manager;
    public final BluetoothGatt gatt;
    public final int generation;
    public final int status;

    public ServicesDiscoveredTask(BleConnectionManager manager, BluetoothGatt gatt, int generation, int status) {
        this.manager = manager;
        this.gatt = gatt;
        this.generation = generation;
        this.status = status;
    }

    @Override
    public final void run() {
        BleConnectionManager owner = this.manager;
        // A result from an old gatt, from an earlier session, or arriving outside the "services"
        // state is dropped without touching the manager.
        if (owner.gatt != gatt || generation != owner.sessionCounter || !Equality.areEqual(owner.connectionState, "services")) {
            return;
        }
        BluetoothGattService service = gatt.getService(BleConnectionManager.SCAN_SERVICE_UUID);
        // The characteristics are stored on the manager even when discovery failed, and they
        // become null when the service is missing.
        owner.writeCharacteristic = service == null ? null : service.getCharacteristic(BleConnectionManager.WRITE_CHARACTERISTIC_UUID);
        owner.notifyCharacteristic = service == null ? null : service.getCharacteristic(BleConnectionManager.NOTIFY_CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(BleConnectionManager.READ_CHARACTERISTIC_UUID) : null;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattCharacteristic writeCharacteristic = owner.writeCharacteristic;
            if (writeCharacteristic != null && owner.notifyCharacteristic != null && characteristic != null
                    && (writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                BluetoothGattCharacteristic notifyCharacteristic = owner.notifyCharacteristic;
                if ((notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    owner.connectionState = "info";
                    // If the read cannot start, the connection is dropped with an identity error.
                    if (!gatt.readCharacteristic(characteristic)) {
                        owner.disconnect("Cannot read Pakar identity");
                        return;
                    }
                    return;
                }
            }
        }
        owner.disconnect("Pakar BLE service/characteristics missing");
    }
}
