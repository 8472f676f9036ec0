// Stands in for the user at the permission dialog, the phone's Bluetooth adapter and a Pakar board on the air.
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * grant PERMISSION... | deny [PERMISSION...]: the user grants or withdraws the permissions named and
 * answers the open permission dialog (deny refuses all it asks for).
 * bt on|off: the adapter. ble-board ADDRESS NAME: a board that advertises the service, accepts the
 * connection, reports MTU 517, offers write/notify/read, answers the identity read, takes the
 * notification descriptor, acknowledges each write and notifies the written frame back.
 */
public final class BleConsole implements HostConsole.Commands {
    static ShadowActivity.PermissionsRequest answered;

    @Override
    public boolean run(HostConsole console, String[] words) {
        switch (words[0]) {
            case "grant":
                grant(console.activity, Arrays.copyOfRange(words, 1, words.length));
                break;
            case "deny":
                deny(console.activity, Arrays.copyOfRange(words, 1, words.length));
                break;
            case "bt":
                bluetooth(console.activity, words[1].equals("on"));
                break;
            case "ble-board":
                board(console.activity, words[1], words[2], 517,
                        BluetoothGattCharacteristic.PROPERTY_WRITE);
                break;
            default:
                return false;
        }
        return true;
    }

    public static void grant(Activity activity, String... names) {
        shadowOf(activity.getApplication()).grantPermissions(fullNames(names));
        answerDialog(activity, false);
    }

    public static void deny(Activity activity, String... names) {
        shadowOf(activity.getApplication()).denyPermissions(fullNames(names));
        answerDialog(activity, true);
    }

    static String[] fullNames(String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].indexOf('.') < 0) names[i] = "android.permission." + names[i];
        }
        return names;
    }

    /** Answers the last permission request once, as the dialog would. */
    public static void answerDialog(Activity activity, boolean deny) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        if (deny) shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        // The system's own return path, which also closes the activity's open request.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
    }

    public static BluetoothAdapter adapter(Activity activity) {
        return activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    public static void bluetooth(Activity activity, boolean on) {
        shadowOf(adapter(activity)).setEnabled(on);
    }

    /** Puts a board on the air (the adapter must be on); it reports mtu and offers writeProperties. */
    public static void board(Activity activity, String address, String name, int mtu,
            int writeProperties) {
        BluetoothAdapter adapter = adapter(activity);
        BluetoothGattService service = new BluetoothGattService(
                BleConnectionManager.SCAN_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                BleConnectionManager.WRITE_CHARACTERISTIC_UUID, writeProperties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                BleConnectionManager.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(
                BleConnectionManager.CLIENT_CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(
                BleConnectionManager.READ_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        read.setValue(name.getBytes(StandardCharsets.UTF_8));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        service.addCharacteristic(read);

        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                device, advertisement(name), -50, SystemClock.elapsedRealtimeNanos()));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            shadow.setGattCallback(new Link(shadow.getGattCallback(), mtu, notify));
            gatt.connect();
        });
    }

    /** Flags, the complete 128-bit service UUID list and the complete local name. */
    static ScanRecord advertisement(String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer bytes = ByteBuffer.allocate(23 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        UUID uuid = BleConnectionManager.SCAN_SERVICE_UUID;
        bytes.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        bytes.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        bytes.put((byte) (text.length + 1)).put((byte) 0x09).put(text);
        return ScanRecord.parseFromBytes(bytes.array());
    }

    /** The board's side of one GATT link: reports its MTU and echoes each acknowledged write. */
    static final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final int mtu;
        final BluetoothGattCharacteristic notify;

        Link(BluetoothGattCallback app, int mtu, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.mtu = mtu;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Android's BluetoothGattCallback methods do nothing by default. Each override here
            // passes its event on to the app's callback, and events that are not overridden never
            // reach the app.
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int requested, int status) {
            // Android passes the negotiated MTU as this second argument. Here that value is
            // dropped and the board's fixed mtu is reported instead, 517 for ble-board.
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(gatt, c, status);
            // Beyond forwarding the acknowledgement, every write is echoed back as a notification
            // on the notify characteristic, carrying a copy of the written value.
            app.onCharacteristicChanged(gatt, notify, c.getValue().clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(gatt, c, value);
        }
    }
}
