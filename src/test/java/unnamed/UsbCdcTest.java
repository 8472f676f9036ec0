/*
 * Exercises UsbCdcBridge through the usb channel, with Robolectric's USB shadows acting as the
 * device. It covers listing, the permission broadcast, sessions, framed writes, incoming reads
 * turned into events, and each way a session or pending connect ends. attach registers a device
 * with the shadow manager, connect calls the channel with owner, device id and interface, and open
 * gets a session on a permitted board. Events land in h.events as arrays whose second element is
 * the event value, which lastEvent reads from the newest entry.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbCdcTest {
    final AppHarness h = new AppHarness();
    final UsbCdcBridge usb = h.activity.usbHost;

    static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Pairs keys with values from alternating arguments, so args("a", 1) gives {a=1}.
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    UsbDevice attach(int id, int vendor, String name, boolean cdc, boolean permitted) {
        UsbDevice device = UsbConsole.device(id, vendor, name, cdc);
        // permitted decides whether the app already holds permission for this device.
        shadowOf(usb.usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    void broadcast(Intent intent) {
        h.activity.sendBroadcast(intent);
        AppHarness.idle();
    }

    AppHarness.Reply connect(Object owner, Object id, Object iface) throws Exception {
        return h.call("usb", "connect", args("owner", owner, "device_id", id, "interface", iface));
    }

    long open() throws Exception {
        attach(1, 12346, "PakarController", true, true);
        // The board is attached with permission, so connect answers at once and the session can be
        // read without await.
        return (Long) ((Map<?, ?>) connect(7, 1, 0).value).get("session");
    }

    Object lastEvent() {
        return h.events.get(h.events.size() - 1)[1];
    }

    @Test
    public void devicesListsOnlyTheBoard() throws Exception {
        // Only device 1 is listed: device 2 has another vendor id, device 3 another name, and
        // device 4 no CDC interface. Permission is not needed to appear in the list.
        attach(1, 12346, "PakarController", true, false);
        attach(2, 1234, "PakarController", true, true);
        attach(3, 12346, "Other", true, true);
        attach(4, 12346, "PakarController", false, true);
        List<?> list = (List<?>) h.call("usb", "devices", null).value;
        assertEquals(1, list.size());
        // The entry reports permission=false for device 1, and product_id 16385 comes from the
        // device UsbConsole builds.
        assertEquals("{device_id=1, interface=0, vendor_id=12346, product_id=16385, name=PakarController, permission=false}", list.get(0).toString());
    }

    @Test
    public void connectWaitsForThePermissionBroadcast() throws Exception {
        UsbDevice device = attach(1, 12346, "PakarController", true, false);
        Intent reply = new Intent(usb.permissionAction).setPackage(h.activity.getPackageName());
        AppHarness.Reply denied = connect(7, 1, 0);
        // Without permission, connect does not answer yet.
        assertEquals(0, denied.count);
        broadcast(reply);
        // The broadcast arrives while the device is still not permitted, so the pending connect
        // fails.
        assertEquals("usb_permission", denied.code);
        AppHarness.Reply granted = connect(7, 1, 0);
        shadowOf(usb.usbManager).addOrUpdateUsbDevice(device, true);
        broadcast(reply);
        // This time permission is granted before the broadcast, so the connect answers with a
        // session.
        assertEquals(Collections.singletonMap("session", 3L), granted.value);
        broadcast(reply);
        // A further broadcast, with nothing pending, does not answer the same reply again.
        assertEquals(1, granted.count);
    }

    @Test
    public void writeSendsTheFrameAndReadFramesArriveAsEvents() throws Exception {
        long session = open();
        // The write reply is awaited before the sent bytes are read from the shadow connection. A
        // successful write answers null.
        assertNull(h.call("usb", "write", args("session", session, "bytes", new byte[] {1, 2, 3})).await().value);
        byte[] sent = new byte[3];
        shadowOf(usb.connection).readOutgoingData(sent);
        assertArrayEquals(new byte[] {1, 2, 3}, sent);
        byte[] packet = new byte[64];
        packet[0] = 9;
        // The shadow connection refuses incoming data with IllegalStateException at first, so the
        // test retries every 10 ms, at most 500 times.
        for (int i = 0; ; i++) {
            try {
                shadowOf(usb.connection).writeIncomingData(packet);
                break;
            } catch (IllegalStateException readerNotStarted) {
                assertTrue(i < 500);
                Thread.sleep(10);
            }
        }
        // The read arrives off the test thread, so the test polls, idling the harness between
        // sleeps, until an event appears.
        for (int i = 0; i < 500 && h.events.isEmpty(); i++) {
            Thread.sleep(10);
            AppHarness.idle();
        }
        Map<?, ?> event = (Map<?, ?>) lastEvent();
        // The event carries the session and the whole 64-byte packet as read.
        assertEquals(session, event.get("session"));
        assertArrayEquals(packet, (byte[]) event.get("bytes"));
    }

    @Test
    public void disconnectDetachAndDestroyCloseTheSession() throws Exception {
        long session = open();
        // A disconnect naming another session still answers once, but it leaves the connection
        // open and sends no event.
        assertEquals(1, h.call("usb", "disconnect", args("session", session - 1)).count);
        assertTrue(usb.connection != null && h.events.isEmpty());
        h.call("usb", "disconnect", args("session", session));
        assertEquals(args("session", session, "type", "disconnected", "reason", "USB disconnected"), lastEvent());

        session = (Long) ((Map<?, ?>) connect(7, 1, 0).value).get("session");
        Intent detach = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // A detach for a different device leaves the session open.
        broadcast(detach.putExtra(UsbManager.EXTRA_DEVICE, attach(2, 12346, "PakarController", true, true)));
        assertNotNull(usb.connection);
        // Reusing the intent replaces EXTRA_DEVICE. Detaching the connected device ends the
        // session with its own reason.
        broadcast(detach.putExtra(UsbManager.EXTRA_DEVICE, usb.device));
        assertEquals(args("session", session, "type", "disconnected", "reason", "USB device detached"), lastEvent());

        attach(3, 12346, "PakarController", true, false);
        // Device 3 lacks permission, so this connect stays pending until owner 5 disconnects,
        // which cancels it.
        AppHarness.Reply pending = connect(5, 3, 0);
        h.call("usb", "disconnect", args("owner", 5));
        assertEquals("usb_cancelled", pending.code);
        pending = connect(5, 3, 0);
        // A connect still pending at destroy fails with usb_closed. The bridge is then disposed
        // and its read executor shut down.
        h.controller.pause().stop().destroy();
        assertEquals("usb_closed", pending.code);
        assertTrue(usb.disposed && usb.readExecutor.isShutdown());
    }

    @Test
    public void writeRefusesBadFramesStaleSessionsAndAFullQueue() throws Exception {
        long session = open();
        // Rejected alike: an empty frame, a 57-byte frame, a stale session (session - 1) and a
        // missing session.
        for (Object[] bad : new Object[][] {{session, new byte[0]}, {session, new byte[57]}, {session - 1, new byte[1]}, {null, new byte[1]}}) {
            assertEquals("usb_session", h.call("usb", "write", args("session", bad[0], "bytes", bad[1])).code);
        }
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the write executor until the latch opens, so the writes that follow stay
        // queued.
        usb.writeExecutor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        List<AppHarness.Reply> queued = new ArrayList<>();
        // Eight writes are accepted while the executor is blocked, and the ninth is refused with
        // usb_busy.
        for (int i = 0; i < 8; i++) queued.add(h.call("usb", "write", args("session", session, "bytes", new byte[] {(byte) i})));
        assertEquals("usb_busy", h.call("usb", "write", args("session", session, "bytes", new byte[1])).code);
        // Disconnecting while writes wait makes every queued reply end with usb_write, and
        // pendingWrites drops back to 0.
        h.call("usb", "disconnect", args("owner", 7));
        gate.countDown();
        for (AppHarness.Reply reply : queued) assertEquals("usb_write", reply.await().code);
        assertEquals(0, usb.pendingWrites);
    }

    @Test
    public void connectRefusesBusyOwnerlessAndUnknownRequests() throws Exception {
        attach(1, 12346, "PakarController", true, false);
        // A null owner gives usb_owner. Interface 1, or an unknown device id such as 9, gives
        // usb_device.
        assertEquals("usb_owner", connect(null, 1, 0).code);
        assertEquals("usb_device", connect(7, 1, 1).code);
        assertEquals("usb_device", connect(7, 9, 0).code);
        connect(7, 1, 0);
        // While owner 7's connect waits for permission, another owner is refused.
        assertEquals("usb_busy", connect(8, 1, 0).code);
        h.call("usb", "disconnect", args("owner", 7));
        attach(1, 12346, "PakarController", true, true);
        connect(7, 1, 0);
        // Once a session is open, even the same owner is refused a second connect.
        assertEquals("usb_busy", connect(7, 1, 0).code);
    }
}
