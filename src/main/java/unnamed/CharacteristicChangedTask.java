/*
 * Delivers one GATT characteristic notification to the Flutter-style event sink of a
 * BleConnectionManager. It checks that the gatt and session captured when the notification arrived
 * still match the manager's current ones, that writes are open, and that the characteristic is the
 * notify UUID. It forwards the payload as a "data" map only when the payload length is within the
 * bounds set by the negotiated MTU.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class CharacteristicChangedTask implements Runnable {
    public final byte[] value;
    public final BluetoothGattCharacteristic characteristic;
    public final BluetoothGatt gatt;
    public final int sessionId;
    public final BleConnectionManager owner;

    public CharacteristicChangedTask(BleConnectionManager owner, BluetoothGatt gatt, int sessionId,
                          BluetoothGattCharacteristic characteristic, byte[] value) {
        this.owner = owner;
        this.gatt = gatt;
        this.sessionId = sessionId;
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    public final void run() {
        BleConnectionManager theOwner = owner;
                // Drops notifications from an earlier connection, because the gatt object and the
                // session number captured at creation must both still match the manager's current
                // values.
                if (theOwner.gatt != gatt || sessionId != theOwner.sessionCounter) return;
                // Notifications are forwarded only while writes are open, once the link is ready.
                if (!theOwner.writesOpen) return;
                if (!Equality.areEqual(characteristic.getUuid(), BleConnectionManager.NOTIFY_CHARACTERISTIC_UUID)) return;

                // The payload limit is the MTU minus the 3-byte ATT header, capped at 512, so an
                // MTU of 23 gives 20 and an MTU of 517 gives 512.
                int maxSize = Math.min(theOwner.mtu - 3, 512);

                int size = value.length;
                // Payloads shorter than 7 bytes or longer than the limit are dropped without
                // notice, and so is any payload that arrives while no sink is set.
                if (7 <= size && size <= maxSize) {
                    if (theOwner.eventSink != null) {
                        // The session reported is the manager's counter, which equals sessionId
                        // after the check above.
                        theOwner.eventSink.success(MapUtils.mapOf(
                               new KeyValue("type", "data"),
                               new KeyValue("session", theOwner.sessionCounter),
                               new KeyValue("value", this.value)));
                }
            }
        }
}
