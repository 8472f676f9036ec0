// Stands in for the USB side: the user plugging and unplugging a Pakar board (an echoing CDC device) and answering the USB permission dialog.
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * usb-attach / usb-grant / usb-deny / usb-detach &lt;device_id&gt;. An attached board sends every
 * frame it receives back to the app. The Robolectric UsbRequest completes a read only when a full
 * packet (the IN endpoint's 64 bytes) has arrived, so each echo goes out zero-padded to 64 bytes.
 */
public final class UsbConsole implements HostConsole.Commands {
    public final Map<Integer, Board> boards = new LinkedHashMap<>();

    /** A USB device (bus 0, so its id is deviceId) with a CDC control interface (id 0) and, if cdc, a data interface (id 1) with bulk IN 0x81 and OUT 0x01, 64-byte packets. */
    public static UsbDevice device(int deviceId, int vendorId, String productName, boolean cdc) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", 2, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x82, 3, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", cdc ? 10 : 255, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {control, data});
        return new UsbDevice.Builder(String.format("/dev/bus/usb/000/%03d", deviceId), vendorId, 0x4001, 239, 2, 1, "Pakar", productName, "1.0",
                new UsbConfiguration[] {configuration}, "PK" + deviceId, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "PK" + deviceId;
                    }
                });
    }

    @Override
    public boolean run(HostConsole console, String[] words) throws Exception {
        if (!words[0].startsWith("usb-")) return false;
        int id = Integer.parseInt(words[1]);
        UsbManager manager = (UsbManager) console.activity.getSystemService(Context.USB_SERVICE);
        Board board = boards.get(id);
        switch (words[0]) {
            case "usb-attach":
                board = new Board(console, device(id, 12346, "PakarController", true));
                boards.put(id, board);
                shadowOf(manager).addOrUpdateUsbDevice(board.device, false);
                board.start();
                HostConsole.print("usb attached " + id);
                return true;
            case "usb-grant":
            case "usb-deny":
                // The permission dialog's answer, sent as the system sends it to the app's PendingIntent.
                boolean granted = words[0].equals("usb-grant");
                if (granted) manager.grantPermission(board.device);
                // The system fires the exact PendingIntent passed to requestPermission, but this
                // broadcast goes out whether or not the app asked, with an action built from the
                // package name.
                console.activity.sendBroadcast(new Intent(console.activity.getPackageName() + ".USB_PERMISSION")
                        .setPackage(console.activity.getPackageName())
                        .putExtra(UsbManager.EXTRA_DEVICE, board.device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
                return true;
            case "usb-detach":
                boards.remove(id);
                shadowOf(manager).removeUsbDevice(board.device);
                console.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                        .putExtra(UsbManager.EXTRA_DEVICE, board.device));
                console.settle();
                board.running = false;
                board.join();
                HostConsole.print("usb detached " + id);
                return true;
            default:
                return false;
        }
    }

    /** The board's firmware: echoes what the app writes on the connection the app has opened to it. */
    public static final class Board extends Thread {
        public final HostConsole console;
        public final UsbDevice device;
        public volatile boolean running = true;

        Board(HostConsole console, UsbDevice device) {
            this.console = console;
            this.device = device;
            setDaemon(true);
        }

        @Override
        public void run() {
            UsbDeviceConnection current = null;
            InputStream fromApp = null;
            byte[] frame = new byte[64];
            try {
                while (running) {
                    UsbCdcBridge bridge = console.activity.usbHost;
                    UsbDevice open = bridge.device;
                    UsbDeviceConnection connection = open != null && open.getDeviceId() == device.getDeviceId() ? bridge.connection : null;
                    if (connection != current) {
                        // The app's reader of a closed connection still waits for a packet; one
                        // packet lets it see that its session has ended.
                        if (current != null) send(current, new byte[0]);
                        current = connection;
                        fromApp = current == null ? null : shadowOf(current).getOutgoingDataStream();
                    }
                    if (fromApp != null && fromApp.available() > 0) {
                        int length = fromApp.read(frame);
                        send(current, Arrays.copyOf(frame, length));
                    }
                    Thread.sleep(5);
                }
                if (current != null) send(current, new byte[0]);
            } catch (Exception e) {
                HostConsole.print("usb board " + device.getDeviceId() + " stopped: " + e);
            }
        }

        static void send(UsbDeviceConnection connection, byte[] frame) throws IOException {
            try {
                shadowOf(connection).writeIncomingData(Arrays.copyOf(frame, 64));
            } catch (IllegalStateException noReaderYet) {
                // The app has not started reading this connection.
                return;
            }
            // The shadow's pipe wakes its reader only once a second unless flushed.
            UsbRequest request = connection.requestWait();
            PipedOutputStream pipe = ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedOutputStream");
            pipe.flush();
        }
    }
}
