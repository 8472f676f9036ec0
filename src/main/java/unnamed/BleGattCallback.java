/*
 * Bridges BluetoothGatt callbacks to the BleConnectionManager's handler by wrapping each one in a
 * task that carries the session fixed at construction. Connection-state, MTU, characteristic-read,
 * descriptor-write and characteristic-write results share GattCallbackTask, told apart by its last
 * argument, while service discovery and notifications have tasks of their own. No callback touches
 * manager state directly, so every change happens on the handler's thread.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Moves every GATT callback of one connect to the manager's handler, tagged with the session it
 * was made for, so the tasks can drop those of a replaced connection.
 */
public final class BleGattCallback extends BluetoothGattCallback {
    public final int session;
    public final BleConnectionManager manager;

    public BleGattCallback(int session, BleConnectionManager manager) {
        this.session = session;
        this.manager = manager;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Kind 1 carries the new connection state in the value slot.
        manager.handler.post(new GattCallbackTask(manager, gatt, session, status, newState, 1));
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Kind 0 carries the negotiated MTU in the value slot. The read and write kinds pass 0
        // there.
        manager.handler.post(new GattCallbackTask(manager, gatt, session, status, mtu, 0));
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        manager.handler.post(new ServicesDiscoveredTask(manager, gatt, session, status));
    }

    // From Android 13 the value-carrying form calls this one by default.
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.handler.post(new GattCallbackTask(manager, gatt, session, status, 0, 2));
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        manager.handler.post(new GattCallbackTask(manager, gatt, session, status, 0, 3));
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.handler.post(new GattCallbackTask(manager, gatt, session, status, 0, 4));
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The received value array is handed to the task as it is.
        manager.handler.post(new CharacteristicChangedTask(manager, gatt, session, characteristic, value));
    }

    // Before Android 13 only this form is called; the value is on the characteristic.
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value-carrying form is overridden and does not call this one, so each notification
        // is posted exactly once on any version.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }
}
