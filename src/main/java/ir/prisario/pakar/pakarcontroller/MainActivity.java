/*
 * Hosts the Flutter side, creates six helper objects on the shared messenger in onCreate, and
 * serves a documents channel itself. A document request starts in onMethodCall, which launches a
 * system picker and parks the caller in pendingResult. onActivityResult then answers that caller
 * or hands the Uri to a background task, after first routing the APK controller's own request
 * codes to that controller. The pause and resume callbacks pass foreground state to the BLE and
 * APK helpers. onDestroy tears each helper down, fails any parked callers and empties the handle
 * map.
 */
package ir.prisario.pakar.pakarcontroller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.OutputStream;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ApkPickerTask;
import unnamed.ApkTransferController;
import unnamed.BleConnectionManager;
import unnamed.FlutterActivityBase;
import unnamed.KeyValue;
import unnamed.MapUtils;
import unnamed.MessageChannel;
import unnamed.MethodCall;
import unnamed.MethodCallHandler;
import unnamed.MethodResult;
import unnamed.NsdDiscoverySession;
import unnamed.NsdUpdateDiscovery;
import unnamed.PickedUriTask;
import unnamed.ToneController;
import unnamed.UsbCdcBridge;

public final class MainActivity extends FlutterActivityBase implements MethodCallHandler {
    public static final int RESERVED = 0;

    /**
     * A single thread, so picked-document tasks run one after another; onDestroy stops it with
     * shutdownNow.
     */
    public final ExecutorService backgroundExecutor =
            Executors.newSingleThreadExecutor();
    public final int openRequestCode = 3011;
    /**
     * Holds the caller of an open or create picker until onActivityResult answers it; non-null
     * means a picker is in progress.
     */
    public MethodResult pendingResult;
    public final int createRequestCode = 3012;
    public final int reservedCode = 3342335;
    public NsdUpdateDiscovery packageAdvertiser;
    /**
     * Maps random UUID handles issued by create to the chosen Uri. write looks handles up here,
     * and onDestroy clears the map, which invalidates every handle.
     */
    public final LinkedHashMap<String, Uri> pickedUris = new LinkedHashMap<>();
    public ToneController toneController;
    public UsbCdcBridge usbHost;
    public ApkTransferController apkPicker;
    public NsdDiscoverySession discoveryManager;
    public BleConnectionManager bleManager;
    /**
     * The mode argument of the last open call, 0 when absent; it is passed to the PickedUriTask
     * when the picker returns.
     */
    public int pickerMode;
    /**
     * Set in onDestroy so later open or create calls fail with closed instead of parking a caller.
     */
    public boolean destroyed;
    public boolean promptOpen;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usbHost = new UsbCdcBridge(this, messenger);
        bleManager = new BleConnectionManager(this, messenger);
        toneController = new ToneController(this, messenger);
        discoveryManager = new NsdDiscoverySession(this, messenger);
        apkPicker = new ApkTransferController(this, messenger);
        packageAdvertiser = new NsdUpdateDiscovery(this, messenger);
        // Registers this activity as the handler of the documents channel.
        new MessageChannel(messenger, "ir.prisario.pakar/documents", 1).setMethodCallHandler(this);
    }

    /** The documents channel: one picker at a time, since pendingResult is a single field. */
    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        if (call.method.equals("write")) {
            // A handle never issued, or issued before onDestroy cleared the map, gives
            // document_failed.
            Uri uri = pickedUris.get(call.<String>argument("handle"));
            if (uri == null) {
                result.error("document_failed", "Unknown document handle", null);
                return;
            }
            // Mode "wt" opens for writing and truncates, so the new bytes replace the whole old
            // content. The stream is closed on both the success and the failure path.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                out.write(call.<byte[]>argument("bytes"));
            } catch (Exception e) {
                result.error("document_failed", e.getMessage(), null);
                return;
            }
            result.success(null);
            return;
        }
        Intent intent;
        int code;
        if (call.method.equals("open")) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*");
            code = openRequestCode;
        } else if (call.method.equals("create")) {
            String mime = call.argument("mime");
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType(mime == null ? "application/octet-stream" : mime)
                    .putExtra(Intent.EXTRA_TITLE, call.<String>argument("name"));
            code = createRequestCode;
        } else {
            result.notImplemented();
            return;
        }
        // Checked only after the method is recognised, so unknown methods still get notImplemented
        // after destroy.
        if (destroyed) {
            result.error("closed", "Document picker closed", null);
            return;
        }
        // A second picker would overwrite pendingResult and leave the first caller unanswered, so
        // it is refused.
        if (pendingResult != null) {
            result.error("busy", "Finish the open document picker first", null);
            return;
        }
        if (code == openRequestCode) {
            Integer mode = call.argument("mode");
            // A null mode is stored as 0; create calls leave pickerMode unchanged.
            pickerMode = mode == null ? 0 : mode;
        }
        // Parked before launching. If the launch throws, it is cleared again so the next call is
        // not refused as busy.
        pendingResult = result;
        try {
            // CATEGORY_OPENABLE limits the choices to documents that can be opened as streams.
            startActivityForResult(intent.addCategory(Intent.CATEGORY_OPENABLE), code);
        } catch (Exception e) {
            pendingResult = null;
            result.error("document_failed", e.getMessage(), null);
        }
    }

    @Override
    public final
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The APK controller's codes are checked first and handled completely, so they never reach
        // the documents branch.
        if (apkPicker != null
                && (requestCode == apkPicker.importRequestCode
                        || requestCode == apkPicker.exportRequestCode)) {
            ApkTransferController owner = apkPicker;
            MethodResult picker = owner.picker;
            // With no parked APK picker caller there is nothing to answer.
            if (picker == null) {
                return;
            }
            Uri uri = data == null ? null : data.getData();
            // A cancelled or data-less result answers null and frees the controller's picker slot.
            if (resultCode != Activity.RESULT_OK || uri == null) {
                owner.picker = null;
                picker.success(null);
                return;
            }
            // The controller's pending count is raised before its executor receives the
            // PickedUriTask. The picker slot is not cleared in this branch.
            owner.pendingTasks.incrementAndGet();
            owner.executor.execute(
                    new PickedUriTask(owner, requestCode, uri, picker));
            return;
        }
        // Other request codes, or a result with no caller waiting, are ignored.
        if ((requestCode != openRequestCode && requestCode != createRequestCode)
                || pendingResult == null) {
            return;
        }
        MethodResult result = pendingResult;
        Uri uri = data == null ? null : data.getData();
        // On cancel or a missing Uri the caller gets null and the slot is freed.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            pendingResult = null;
            result.success(null);
            return;
        }
        if (requestCode == createRequestCode) {
            // create answers with a random handle rather than the Uri; the caller passes that
            // handle to write later.
            String handle = UUID.randomUUID().toString();
            pickedUris.put(handle, uri); pendingResult = null;
            result.success(handle);
        } else {
            // open hands the Uri and mode to a PickedUriTask on the single-thread executor.
            // pendingResult is not cleared in this branch, so new open or create calls are refused
            // as busy until it is cleared.
            int mode = pickerMode;
            PickedUriTask task = new PickedUriTask(
                    this, uri, mode, result);
            backgroundExecutor.execute(task);
        }
    }

    @Override
    public final void onDestroy() {
        // The disposed flag keeps this teardown from running twice; usbHost itself is not nulled.
        if (usbHost != null && !usbHost.disposed) {
            usbHost.disposed = true;
            usbHost.closeSession("USB host disposed");
            if (usbHost.pendingPermissionResult != null) {
                usbHost.pendingPermissionResult.error(
                        "usb_closed",
                        "USB permission request disposed",
                        null);
            }
            usbHost.pendingPermissionResult = null;
            usbHost.pendingDevice = null;
            usbHost.permissionOwner = null;
            usbHost.context.unregisterReceiver(usbHost.permissionReceiver);
            usbHost.methodChannel.setMethodCallHandler(null);
            usbHost.eventChannel.setStreamHandler(null);
            usbHost.eventSink = null;
            // shutdownNow stops reads at once, while shutdown still lets already-queued writes
            // run.
            usbHost.readExecutor.shutdownNow();
            usbHost.writeExecutor.shutdown();
        }
        // foreground is cleared first, so checkBluetoothAvailable refuses new scans and connects.
        // The scan caller gets a ble_scan error and the connect caller a ble_connection error.
        // disconnect still emits its event because eventSink is nulled only afterwards.
        if (bleManager != null) {
            bleManager.destroyed = true;
            bleManager.foreground = false;
            bleManager.stopScan("Scan paused");
            bleManager.disconnect("Bluetooth activity destroyed");
            if (bleManager.permissionResult != null) {
                bleManager.permissionResult.error(
                        "closed",
                        "Bluetooth permission request retired",
                        null);
            }
            bleManager.permissionResult = null;
            bleManager.methodChannel.setMethodCallHandler(null);
            bleManager.eventChannel.setStreamHandler(null);
            bleManager.eventSink = null;
        }
        bleManager = null;
        if (toneController != null) {
            toneController.closed = true;
            toneController.stop();
            toneController.methodChannel.setMethodCallHandler(null);
            // shutdownNow drops any queued tone work and interrupts running work.
            toneController.executor.shutdownNow();
        }
        toneController = null;
        if (discoveryManager != null) {
            discoveryManager.stopDiscovery("Discovery closed");
            discoveryManager.methodChannel.setMethodCallHandler(null);
        }
        discoveryManager = null;
        if (apkPicker != null) {
            // retired is set before the parked APK picker caller is failed with closed.
            apkPicker.retired = true;
            if (apkPicker.picker != null) {
                apkPicker.picker.error(
                        "closed",
                        "APK picker closed; no action will be replayed",
                        null);
            }
            apkPicker.picker = null;
            MessageChannel channel = apkPicker.channel;
            // The static instance is cleared only if it still points at this controller's channel,
            // so a newer controller's registration survives.
            if (ApkTransferController.instance == channel) {
                ApkTransferController.instance = null;
            }
            channel.setMethodCallHandler(null);
            // The ApkPickerTask is queued before shutdown, and shutdown still runs tasks already
            // queued, so this task executes.
            apkPicker.executor.execute(new ApkPickerTask(apkPicker, 1));
            apkPicker.executor.shutdown();
        }
        apkPicker = null;
        // The closed flag guards against a second teardown.
        if (packageAdvertiser != null && !packageAdvertiser.closed) {
            packageAdvertiser.closed = true;
            packageAdvertiser.keepMulticast = false;
            packageAdvertiser.stopDiscovery("Package discovery closed");
            packageAdvertiser.stopRegistration("Package advertisement stopped");
            packageAdvertiser.releaseIdleMulticastLock();
            packageAdvertiser.channel.setMethodCallHandler(null);
        }
        packageAdvertiser = null;
        // destroyed is set before the parked caller is failed. Clearing the map then makes old
        // create handles stop working for write.
        destroyed = true;
        if (pendingResult != null) {
            pendingResult.error(
                    "closed",
                    "Document picker closed; no operation will be reopened automatically",
                    null);
        }
        pendingResult = null;
        pickedUris.clear();
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Pausing ends any scan with a Scan paused error to its caller, but the GATT connection
        // stays open.
        if (bleManager != null) {
            bleManager.foreground = false;
            bleManager.stopScan("Scan paused");
        }
        if (apkPicker != null) {
            apkPicker.foreground = false;
        }
        if (toneController != null) toneController.stop();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(
                requestCode, permissions, results);
        // Only request code 3080 is handled here, and only while bleManager exists.
        if (bleManager != null && requestCode == 3080) {
            MethodResult result = bleManager.permissionResult;
            if (result != null) {
                // granted is recomputed from the current permission checks, not from the results
                // array. For example, on API 31 or later with only BLUETOOTH_SCAN granted, granted
                // is false and missing_permissions is [BLUETOOTH_CONNECT].
                KeyValue[] pairs = {
                        new KeyValue(
                                "granted",
                                bleManager.missingPermissions().isEmpty()),
                        new KeyValue(
                                "missing_permissions",
                                bleManager.missingPermissions())
                };
                result.success(MapUtils.mapOf(pairs));
            }
            // Cleared even when no caller was waiting, so the next request starts fresh.
            bleManager.permissionResult = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restoring the foreground flags lets checkBluetoothAvailable accept calls again.
        if (bleManager != null) bleManager.foreground = true;
        if (apkPicker != null) apkPicker.foreground = true;
    }
}
