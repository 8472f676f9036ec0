// Stands in for the native USB host layer: a UsbDevice's id comes from its device name, bus * 1000 + device number, as libusbhost gives it.
package unnamed;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Registered for package unnamed in src/test/resources/unnamed/robolectric.properties. */
@Implements(UsbDevice.class)
public class ShadowUsbDeviceIds {
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
