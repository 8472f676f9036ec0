/*
 * Completes the USB permission flow that UsbCdcBridge starts. On the bridge's permission action it
 * takes the pending result, device and owner off the bridge, then either opens a session or
 * answers usb_permission. On a system detach broadcast it closes the session, but only for the
 * device that is connected. All state read and cleared here lives on the bridge.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Receives the bridge's permission reply and the system's device detach broadcast.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final UsbCdcBridge bridge;

    public UsbPermissionReceiver(UsbCdcBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UsbCdcBridge owner = this.bridge;
        String action = intent.getAction();
        // A null action fails this check and also fails the detach check below, so it is ignored.
        if (owner.permissionAction.equals(action)) {
            MethodResult result = owner.pendingPermissionResult;
            UsbDevice device = owner.pendingDevice;
            Long requestOwner = owner.permissionOwner;
            // All three are cleared before any check, so a pending request is answered at most
            // once even if the reply is broadcast twice.
            owner.pendingPermissionResult = null;
            owner.pendingDevice = null;
            owner.permissionOwner = null;
            // A request already answered (cancelled by a disconnect) has nothing left to answer.
            if (result == null || device == null || requestOwner == null) {
                return;
            }
            // The grant is checked again rather than read from the extras: the PendingIntent is
            // immutable, so the system's fill-in extras may not arrive.
            if (owner.usbManager.hasPermission(device)) {
                owner.openSession(device, requestOwner, result);
            } else {
                result.error("usb_permission", "USB permission denied", null);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            UsbDevice current = owner.device;
            // Only unplugging the connected device closes the session.
            if (detached != null && current != null && detached.getDeviceId() == current.getDeviceId()) {
                owner.closeSession("USB device detached");
            }
        }
    }
}
