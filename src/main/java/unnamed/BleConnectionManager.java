/*
 * Runs BLE for the Flutter side. It scans for peripherals that advertise one service UUID,
 * connects to a chosen address over GATT, and sends writes one at a time. Disconnects are reported
 * on an event channel. sessionCounter is the shared session number: disconnect increments it, and
 * each connect's callback and timeout, like each queued write, carry the value current when they
 * were made, so writes from an older session are rejected. connect and startScan first pass
 * checkBluetoothAvailable, and connect ends any scan and any earlier connection.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import ir.prisario.pakar.pakarcontroller.MainActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public final class BleConnectionManager {

    public static final UUID SCAN_SERVICE_UUID =
            UUID.fromString("a4b68d10-5c3f-4c5a-9f12-50616b617243");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID =
            UUID.fromString("a4b68d12-5c3f-4c5a-9f12-50616b617243");
    public static final UUID READ_CHARACTERISTIC_UUID =
            UUID.fromString("a4b68d13-5c3f-4c5a-9f12-50616b617243");
    public static final UUID WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("a4b68d11-5c3f-4c5a-9f12-50616b617243");
    /**
     * The standard Client Characteristic Configuration descriptor UUID from the Bluetooth
     * specification.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public EventSink eventSink;
    public boolean foreground;
    public boolean destroyed;

    /**
     * Incremented by each disconnect; a write request whose session differs from it is failed as
     * stale.
     */
    public int sessionCounter;
    public final Activity activity;
    public final MessageChannel methodChannel;
    public final MessageChannel eventChannel;

    public BluetoothLeScanner leScanner;

    public final Handler handler;
    public BluetoothGatt gatt;
    public BleScanCallback scanCallback;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * 23 is the default ATT MTU; every connect resets it to that.
     */
    public int mtu = 23;
    /**
     * connect sets this to "connecting" and disconnect sets it back to "idle".
     */
    public String connectionState = "idle";

    public String statusMessage = "";
    public MethodResult connectResult;

    public TimeoutTask connectTimeout;
    /**
     * Keeps insertion order; it is cleared when a scan starts and its values are returned when the
     * scan ends normally.
     */
    public final LinkedHashMap discoveredDevices =
            new LinkedHashMap<>();

    public PostedTask scanTimeout;

    public MethodResult scanResult;

    /**
     * Writes wait here while pendingWrite holds the one in flight, so at most one GATT write is
     * outstanding.
     */
    public final ArrayDeque<BleWriteRequest> writeQueue = new ArrayDeque<>();

    /**
     * While this is false, drainWriteQueue fails every request; disconnect clears it.
     */
    public boolean writesOpen;

    public GattWriteTimeout writeTimeout;

    public BleWriteRequest pendingWrite;

    /**
     * The activity's permission-result callback answers and clears this.
     */
    public MethodResult permissionResult;

    public BleConnectionManager(final MainActivity activity, final BinaryMessenger messenger) {
        this.activity = activity;
        this.methodChannel = new MessageChannel(
                messenger,
                "ir.prisario.pakar/ble",
                1);
        this.eventChannel = new MessageChannel(
                messenger,
                "ir.prisario.pakar/ble-events",
                0);
        this.handler = new Handler(Looper.getMainLooper());

        this.eventChannel.setStreamHandler(new ChannelHost(4, this));
        this.methodChannel.setMethodCallHandler(new PakarMethodHandler(2, this));
    }

    public final void connect(
            final String deviceAddress,
            final MethodResult result) {
        checkBluetoothAvailable(true);
        // checkBluetoothAddress accepts only colon-separated upper-case hex such as
        // 00:11:22:AA:BB:CC.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            HandlerFactory.throwIllegalArgument(
                    "Select an advertised BLE device");
        } else {
            // stopScan(null) ends any scan normally and gives its caller the devices found so far.
            // disconnect then fails any earlier connect caller and increments the session.
            stopScan(null);
            disconnect("Bluetooth connection replaced");
            connectResult = result;
            connectionState = "connecting";
            mtu = 23;
            // The snapshot is taken after disconnect, so it is the new session. For example, with
            // counter 4, disconnect reports session 4 and sets 5, and the callback and timeout
            // carry 5.
            final int session = sessionCounter;
            final BleGattCallback callback = new BleGattCallback(session, this);
            final BluetoothDevice peerDevice = getBluetoothAdapter().getRemoteDevice(deviceAddress);
            // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on
            // dual-mode devices.
            gatt = peerDevice.connectGatt(activity, false, callback, BluetoothDevice.TRANSPORT_LE);
            final TimeoutTask timeoutTask = new TimeoutTask(session, this);
            // The timeout runs 15 seconds later unless disconnect removes it first.
            handler.postDelayed(timeoutTask, 15_000);
            connectTimeout = timeoutTask;
        }
    }

    public final void disconnect(final String message) {
        // The event reports the session that is being closed.
        final int session = sessionCounter;
        sessionCounter = session + 1;
        writesOpen = false;
        connectionState = "idle";
        // The timers are cancelled before any caller is failed, so neither timeout fires for the
        // session being closed.
        if (connectTimeout != null) handler.removeCallbacks(connectTimeout);
        connectTimeout = null;
        if (writeTimeout != null) handler.removeCallbacks(writeTimeout);
        writeTimeout = null;
        // The waiting connect caller fails with ble_connection, and the in-flight and queued
        // writes fail with ble_stale, all with the same message.
        if (connectResult != null) {
            connectResult.error("ble_connection", message, null);
        }
        connectResult = null;
        if (pendingWrite != null) {
            pendingWrite.result.error("ble_stale", message, null);
        }
        pendingWrite = null;
        while (!writeQueue.isEmpty()) {
            writeQueue.removeFirst().result.error("ble_stale", message, null);
        }
        final BluetoothGatt g = gatt;
        // The fields are cleared before the GATT calls, so a failure in those calls still leaves
        // no stale references.
        gatt = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        try {
            if (g != null) {
                g.disconnect();
            }
        } catch (final Exception ignored) {
        } finally {
            // close runs in finally, so the GATT client is released even when disconnect throws.
            if (g != null) {
                g.close();
            }
        }
        // The event is sent on every call, even when nothing was connected.
        if (eventSink != null) {
            eventSink.success(MapUtils.mapOf(new KeyValue[]{
                    new KeyValue("type", "disconnected"),
                    new KeyValue("session", session),
                    new KeyValue("reason", message)
            }));
        }
    }

    public final void stopScan(final String message) {
        final BluetoothLeScanner scanner;

        // The timer and scanner fields are cleared whether or not stopping the scanner throws.
        if (scanTimeout != null) handler.removeCallbacks(scanTimeout);
        scanTimeout = null;
        try {
            if (scanCallback != null && (scanner = leScanner) != null)
                scanner.stopScan(scanCallback);
        } catch (final Exception ignored) {
        }
        scanCallback = null;
        leScanner = null;
        // The caller is detached before it is answered, so each scan is answered once.
        final MethodResult result = scanResult;
        scanResult = null;
        // A null message means a normal end and the caller gets the device list; a message means
        // an error and the caller gets ble_scan with that message.
        if (message == null) {
            if (result != null)
                result.success(ImmutableLists.toList(discoveredDevices.values()));
        } else {
            if (result != null) result.error("ble_scan", message, null);
        }
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager;
        final Object service = activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing or unexpected service gives a null adapter, which checkBluetoothAvailable
        // reports as LE unavailable.
        if (service instanceof BluetoothManager) {
            bluetoothManager = (BluetoothManager) service;
        } else {
            bluetoothManager = null;
        }
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    public final ArrayList missingPermissions() {
        // API 31 (S) and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier levels need
        // ACCESS_FINE_LOCATION.
        final Iterable<String> permissions =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? Arrays.asList(new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT})
                        : Equality.singletonList(Manifest.permission.ACCESS_FINE_LOCATION);
        final ArrayList<String> missing = new ArrayList<>();
        for (final String element : permissions) {
            if (activity.checkSelfPermission(element)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(element);
            }
        }
        // An empty list means every needed permission is granted; the order follows the list that
        // was checked.
        return missing;
    }

    public final void drainWriteQueue() {
        // Does nothing while a write is in flight, so writes never overlap.
        if (pendingWrite != null || writeQueue.isEmpty()) {
            return;
        }
        final BleWriteRequest request = writeQueue.removeFirst();
        // A closed connection or an older session fails the request and moves on to the next one.
        // For example, with queue [session 4, session 5] and counter 5, the first fails as stale
        // and the second is sent.
        if (!writesOpen || request.session != sessionCounter) {
            request.result.error("ble_stale", "Bluetooth owner retired", null);
            drainWriteQueue();
            return;
        }
        final BluetoothGatt currentGatt = gatt;
        final BluetoothGattCharacteristic characteristic = writeCharacteristic;
        // A missing GATT client or characteristic fails this request and then disconnects, which
        // fails the rest of the queue.
        if (currentGatt == null || characteristic == null) {
            request.result.error("ble_stale", "Bluetooth owner unavailable", null);
            disconnect("Bluetooth owner unavailable");
            return;
        }
        // Set before the write, so a failure below is reported through disconnect, which fails
        // pendingWrite.
        pendingWrite = request;
        try {
            final boolean started;
            // API 33 and later take the payload directly and return a status code; earlier levels
            // set the value on the characteristic and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = GattApi.writeCharacteristic(
                        currentGatt,
                        characteristic,
                        request.payload) == BluetoothGatt.GATT_SUCCESS;
            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(request.payload);
                started = currentGatt.writeCharacteristic(characteristic);
            }
            // A write that was not admitted becomes an exception, so both kinds of failure share
            // the catch path.
            if (!started) {
                throw new IllegalStateException("GATT write was not admitted");
            }
            final GattWriteTimeout timeout = new GattWriteTimeout(
                    1,
                    this,
                    request);
            // A four-second timer that disconnect cancels.
            handler.postDelayed(timeout, 4_000);
            writeTimeout = timeout;
        } catch (final Exception ignored) {
            disconnect("GATT write unavailable; no replay");
        }
    }

    public final void checkBluetoothAvailable(final boolean mustBeOn) {
        // The checks run in order and the first failure is thrown: foreground, then permissions,
        // then adapter present, then adapter enabled, the last only when mustBeOn is set.
        if (!foreground) {
            HandlerFactory.throwIllegalState(
                    "Bluetooth is foreground-only");
        } else if (!missingPermissions().isEmpty()) {
            HandlerFactory.throwIllegalState(
                    "Nearby Devices permission is required (location on Android 11 or earlier)");
        } else if (getBluetoothAdapter() == null) {
            HandlerFactory.throwIllegalState(
                    "Bluetooth LE is unavailable on this device");
        } else if (mustBeOn) {
            final BluetoothAdapter adapter = getBluetoothAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                HandlerFactory.throwIllegalState(
                        "Bluetooth is off; use Enable Bluetooth");
            }
        }
    }

    public final void startScan(final MethodResult result) {
        checkBluetoothAvailable(true);
        // Only one scan may run at a time; a second start is refused and leaves the first
        // untouched.
        if (scanCallback != null) {
            HandlerFactory.throwIllegalState(
                    "Bluetooth scan already active");
        } else {
            // Devices from the previous scan are dropped.
            discoveredDevices.clear();
            scanResult = result;
            scanCallback = new BleScanCallback(this);
            final BluetoothAdapter adapter = getBluetoothAdapter();
            final BluetoothLeScanner scanner =
                    adapter == null ? null : adapter.getBluetoothLeScanner();
            // Without a scanner, the callback and result are rolled back, so a later start is not
            // refused as already active.
            if (scanner == null) {
                scanCallback = null;
                scanResult = null;
                HandlerFactory.throwIllegalState("BLE scanner unavailable");
            } else {
                leScanner = scanner;
                // Only advertisers of SCAN_SERVICE_UUID are reported.
                final List<ScanFilter> filters = Equality.singletonList(
                        new ScanFilter.Builder()
                                .setServiceUuid(
                                        new ParcelUuid(
                                                BleConnectionManager.SCAN_SERVICE_UUID))
                                .build());
                final ScanSettings settings =
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build();
                scanner.startScan(filters, settings, scanCallback);
                // A PostedTask on the main handler limits the scan to six seconds.
                scanTimeout = new PostedTask(0, this);
                handler.postDelayed(scanTimeout, 6_000);
            }
        }
    }
}
