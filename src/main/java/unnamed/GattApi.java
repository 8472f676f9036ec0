/*
 * Version-specific wrapper for the Android 13 GATT write call.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public abstract class GattApi {
    // Android 13 (API 33) and later: the value goes with the call, which returns a status code.
    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Callers must check for API 33 first, because older platforms lack this overload.
        return gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
}
