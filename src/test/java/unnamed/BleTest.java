/*
 * Drives the "ble" channel end to end: permission requests, enabling Bluetooth, timed scans, the
 * connect flow to ready, writes and their echo, disconnects, failures and timeouts. Each test sets
 * up boards through BleConsole, calls the channel through AppHarness, and checks both the Reply
 * and the ble-events stream. pass moves the clock so delayed work fires. BleConnectionManager
 * fields such as gatt, connectionState, mtu and writeQueue are read directly, to check state the
 * channel does not report.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02", C = "AA:BB:CC:DD:EE:03";
    static final String SCAN = "android.permission.BLUETOOTH_SCAN", CONNECT = "android.permission.BLUETOOTH_CONNECT";
    AppHarness h = new AppHarness();
    BleConnectionManager m = h.activity.bleManager;

    /**
     * Every board gets both permissions and an enabled adapter first; writeProperties 8 is
     * BluetoothGattCharacteristic.PROPERTY_WRITE.
     */
    void board(String address, int mtu, int writeProperties) {
        BleConsole.grant(h.activity, SCAN, CONNECT);
        BleConsole.bluetooth(h.activity, true);
        BleConsole.board(h.activity, address, "Pakar", mtu, writeProperties);
    }

    AppHarness.Reply call(String method, Object... keyValues) {
        return h.call("ble", method, map(keyValues));
    }

    /**
     * Built with MapUtils.mapOf, like the code's own maps, so they can be compared with event
     * maps; an odd trailing item is dropped, because pairs has length/2 entries.
     */
    static Map<String, Object> map(Object... keyValues) {
        KeyValue[] pairs = new KeyValue[keyValues.length / 2];
        for (int i = 0; i < pairs.length; i++) pairs[i] = new KeyValue((String) keyValues[2 * i], keyValues[2 * i + 1]);
        return MapUtils.mapOf(pairs);
    }

    /**
     * idleFor moves the looper clock, so delayed posts such as the scan's end or the 15 s connect
     * timeout fire.
     */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The ble-events so far, as maps. */
    List<Map<?, ?>> events() {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object[] e : h.events) if (e[0].equals("ble-events")) out.add((Map<?, ?>) e[1]);
        return out;
    }

    Map<?, ?> last() {
        List<Map<?, ?>> all = events();
        return all.get(all.size() - 1);
    }

    /**
     * Fires through the current gatt's own callback, then idles so the posted event reaches
     * events().
     */
    void notify(BluetoothGattCharacteristic c, int size) {
        shadowOf(m.gatt).getGattCallback().onCharacteristicChanged(m.gatt, c, new byte[size]);
        AppHarness.idle();
    }

    @Test
    public void permissionAnswersAtOnceOrThroughTheDialog() {
        // With both permissions denied the call is held: it gets no answer, a dialog opens with
        // request code 3080, and a second call is refused while that dialog is open.
        BleConsole.deny(h.activity, SCAN, CONNECT);
        AppHarness.Reply r = call("permission");
        assertEquals(0, r.count);
        assertEquals(3080, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        assertEquals("Bluetooth permission request already open", call("permission").message);
        // Answering the dialog with nothing granted lists the missing permissions in SCAN, CONNECT
        // order.
        BleConsole.deny(h.activity);
        assertEquals(map("granted", false, "missing_permissions", Arrays.asList(SCAN, CONNECT)), r.value);

        // Granting through the dialog answers the held call with an empty missing list; once
        // granted, the next call is answered at once.
        r = call("permission");
        BleConsole.grant(h.activity, SCAN, CONNECT);
        assertEquals(map("granted", true, "missing_permissions", new ArrayList<>()), r.value);
        assertEquals(true, ((Map<?, ?>) call("permission").value).get("granted"));
    }

    @Test
    public void enableAsksTheSystem() {
        BleConsole.grant(h.activity, SCAN, CONNECT);
        assertEquals("Bluetooth is off; use Enable Bluetooth", call("scan").message);
        // enable answers success at once, without waiting for the user's choice in the system
        // dialog it starts.
        AppHarness.Reply r = call("enable");
        assertEquals(1, r.count);
        assertNull(r.code);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(h.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void scanAnswersBoardsAfterSixSecondsAtMost64() {
        // With 70 boards advertising, the answer is capped at 64 entries.
        for (int i = 0; i < 70; i++) board(String.format("AA:BB:CC:DD:EE:%02X", i), 517, 8);
        AppHarness.Reply r = call("scan");
        // Nothing is answered at 5 s; the scan answers only once 6 s have passed.
        pass(5);
        assertEquals(0, r.count);
        pass(1);
        List<?> found = (List<?>) r.value;
        assertEquals(64, found.size());
        Map<?, ?> first = (Map<?, ?>) found.get(0);
        // Each entry carries address, name and rssi; every test board reports -50.
        assertEquals(map("address", first.get("address"), "name", "Pakar", "rssi", -50), first);
    }

    @Test
    public void scanRefusals() {
        board(A, 517, 8);
        AppHarness.Reply r = call("scan");
        assertEquals("Bluetooth scan already active", call("scan").message);
        // Pausing ends the open scan with ble_scan, and a scan started while paused is refused.
        h.controller.pause();
        assertEquals("ble_scan", r.code);
        assertEquals("Scan paused", r.message);
        assertEquals("Bluetooth is foreground-only", call("scan").message);
        h.controller.resume();
        // After resume, revoking only CONNECT is enough to refuse a scan.
        shadowOf(h.activity.getApplication()).denyPermissions(CONNECT);
        assertTrue(call("scan").message.startsWith("Nearby Devices permission is required"));
    }

    @Test
    public void connectRunsTheFlowToReady() {
        board(A, 517, 8);
        AppHarness.Reply r = call("connect", "address", A);
        // The first connect is session 1 at MTU 517; even with no earlier connection, a
        // disconnected event for session 0 is emitted first.
        assertEquals(map("session", 1, "mtu", 517), r.value);
        assertEquals(map("type", "disconnected", "session", 0, "reason", "Bluetooth connection replaced"), last());
        assertEquals("ready", m.connectionState);
        // The last GATT write is the descriptor's notification-enable value, so notifications are
        // on once the state is ready.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(m.gatt).getLatestWrittenBytes());
        // An address that was never advertised is refused.
        assertEquals("Select an advertised BLE device", call("connect", "address", "nope").message);
    }

    @Test
    public void writeIsAcknowledgedAndEchoedAsData() {
        board(A, 517, 8);
        call("connect", "address", A);
        byte[] frame = {1, 2, 3, 4, 5, 6, 7};
        // The write is answered once with success, and the same bytes reach the GATT.
        AppHarness.Reply r = call("write", "session", 1, "bytes", frame);
        assertEquals(1, r.count);
        assertNull(r.code);
        assertArrayEquals(frame, shadowOf(m.gatt).getLatestWrittenBytes());
        // The board's echo comes back as a data event with the writer's session and bytes.
        assertEquals("data", last().get("type"));
        assertEquals(1, last().get("session"));
        assertArrayEquals(frame, (byte[]) last().get("value"));
    }

    @Test
    public void disconnectClosesAndEmits() {
        board(A, 517, 8);
        call("connect", "address", A);
        BluetoothGatt gatt = m.gatt;
        // disconnect answers once, closes the gatt and emits the end of session 1.
        assertEquals(1, call("disconnect").count);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(map("type", "disconnected", "session", 1, "reason", "Bluetooth disconnected"), last());
        // The closed session's number then gets ble_stale.
        assertEquals("ble_stale", call("write", "session", 1, "bytes", new byte[7]).code);
    }

    @Test
    public void connectFailuresAnswerBleConnectionAndEmitDisconnected() {
        board(A, 517, 8);
        // An interceptor that does nothing means no connection callback ever arrives.
        shadowOf(BleConsole.adapter(h.activity).getRemoteDevice(B)).setGattConnectionInterceptor(g -> { });
        AppHarness.Reply r = call("connect", "address", B);
        // The answer waits the full timeout: nothing at 14 s, a timeout at 15 s, which also emits
        // a disconnected event with the same reason.
        pass(14);
        assertEquals(0, r.count);
        pass(1);
        assertEquals("ble_connection", r.code);
        assertEquals("Bluetooth connection timed out", r.message);
        assertEquals("Bluetooth connection timed out", last().get("reason"));

        shadowOf(BleConsole.adapter(h.activity).getRemoteDevice(B)).setGattConnectionInterceptor(
                g -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 8, 0));
        r = call("connect", "address", B);
        assertEquals("Bluetooth link lost (8)", r.message);

        // A board whose characteristic only supports write without response is refused as missing
        // its service or characteristics.
        BleConsole.board(h.activity, C, "Pakar", 517, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        r = call("connect", "address", C);
        assertEquals("ble_connection", r.code);
        assertEquals("Pakar BLE service/characteristics missing", last().get("reason"));

        call("connect", "address", A);
        // A link loss on a ready connection emits its status in the reason and clears m.gatt.
        shadowOf(m.gatt).getGattCallback().onConnectionStateChange(m.gatt, 0, 0);
        AppHarness.idle();
        assertEquals(map("type", "disconnected", "session", 7, "reason", "Bluetooth link lost (0)"), last());
        assertNull(m.gatt);
    }

    @Test
    public void callbacksOfAnOldSessionOrStateAreIgnored() {
        board(A, 517, 8);
        call("connect", "address", A);
        BluetoothGatt old = m.gatt;
        BluetoothGattCallback oldCallback = shadowOf(old).getGattCallback();
        BluetoothGattCharacteristic notify = m.notifyCharacteristic;
        // Connecting again to the same board replaces the first connection, so session 1's gatt
        // and callback are now stale.
        call("connect", "address", A);
        int seen = events().size();
        // Callbacks from the old gatt must neither emit events nor tear down the new connection.
        oldCallback.onCharacteristicChanged(old, notify, new byte[7]);
        oldCallback.onConnectionStateChange(old, 0, 0);
        // Even a callback built for the current session 2 is ignored for read, write and MTU
        // replies once the state is ready: no events, and state and mtu stay unchanged.
        BleGattCallback callback = new BleGattCallback(2, m);
        callback.onCharacteristicRead(m.gatt, notify, new byte[1], 5);
        callback.onCharacteristicWrite(m.gatt, m.writeCharacteristic, 0);
        callback.onMtuChanged(m.gatt, 100, 0);
        AppHarness.idle();
        assertEquals(seen, events().size());
        assertEquals("ready", m.connectionState);
        assertEquals(517, m.mtu);
        // A real notification still flows through, tagged with session 2.
        notify(notify, 7);
        assertEquals(2, last().get("session"));
    }

    @Test
    public void mtuIsClampedAndBoundsNotifications() {
        board(A, 600, 8);
        // A board offering MTU 600 is clamped to 517.
        assertEquals(517, ((Map<?, ?>) call("connect", "address", A).value).get("mtu"));
        int seen = events().size();
        // Of the sizes 6, 7, 512 and 513, only 7 and 512 are emitted, and a change on the write
        // characteristic is ignored.
        for (int size : new int[] {6, 7, 512, 513}) notify(m.notifyCharacteristic, size);
        notify(m.writeCharacteristic, 7);
        assertEquals(seen + 2, events().size());
        assertEquals(512, ((byte[]) last().get("value")).length);

        board(B, 20, 8);
        // A board offering 20 is raised to 23, the BLE minimum ATT MTU.
        assertEquals(23, ((Map<?, ?>) call("connect", "address", B).value).get("mtu"));
        seen = events().size();
        // At MTU 23 a 21-byte notification is dropped and 20 bytes pass, which is the MTU minus
        // the 3-byte ATT header.
        notify(m.notifyCharacteristic, 21);
        notify(m.notifyCharacteristic, 20);
        assertEquals(seen + 1, events().size());
    }

    @Test
    public void writesRunInOrderOneAtATimeAndTimeOut() {
        board(A, 517, 8);
        call("connect", "address", A);
        // Three writes go in without idling (sessions 1, 9, 1, carrying 7, 8 and 9 bytes), so
        // ordering and the stale check are seen before any of them runs.
        AppHarness.Reply[] r = {new AppHarness.Reply(), new AppHarness.Reply(), new AppHarness.Reply()};
        int[] sessions = {1, 9, 1};
        for (int i = 0; i < 3; i++) {
            h.activity.messenger.send("ir.prisario.pakar/ble", "write", map("session", sessions[i], "bytes", new byte[7 + i]), r[i]);
        }
        // Before the looper runs, writeQueue holds two entries.
        assertEquals(2, m.writeQueue.size());
        AppHarness.idle();
        assertNull(r[0].code);
        assertEquals("ble_stale", r[1].code);
        assertNull(r[2].code);
        // Each write is answered exactly once.
        assertEquals(3, r[0].count + r[1].count + r[2].count);
        List<Map<?, ?>> all = events();
        // The echoes arrive in order, 7 bytes then 9; the stale 8-byte frame is never written.
        assertEquals(7, ((byte[]) all.get(all.size() - 2).get("value")).length);
        assertEquals(9, ((byte[]) last().get("value")).length);

        // An empty callback means no write ever completes, so the first write stays in flight.
        shadowOf(m.gatt).setGattCallback(new BluetoothGattCallback() { });
        AppHarness.Reply slow = call("write", "session", 1, "bytes", new byte[7]);
        AppHarness.Reply queued = call("write", "session", 1, "bytes", new byte[8]);
        // Nothing is answered at 3 s. At 4 s the in-flight write fails without a retry, the
        // session ends with that reason, and the queued write gets ble_stale.
        pass(3);
        assertEquals(0, slow.count + queued.count);
        pass(1);
        assertEquals("GATT write timed out; no replay", slow.message);
        assertEquals("ble_stale", queued.code);
        assertEquals("GATT write timed out; no replay", last().get("reason"));
    }
}
