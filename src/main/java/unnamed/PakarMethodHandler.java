/*
 * Routes method calls from a channel to one of three owners, cast from a single Object field
 * according to kind. On the update channel, import and export open a system document picker and
 * park the result until the activity answers it. Other update methods are counted in pendingTasks
 * and run on the transfer executor. Discovery calls replace any earlier scan or advertisement
 * before starting a new one, and store the result so that a later stop or failure answers it. BLE
 * calls go to the manager, and writes are queued and then drained.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.List;

/**
 * One method-call handler for three channels, chosen by kind: 0 serves the app-update channel
 * (ApkTransferController), 1 the update-peer discovery channel (NsdUpdateDiscovery) and 2 the BLE
 * channel (BleConnectionManager).
 */
public final class PakarMethodHandler implements MethodCallHandler {
    public final int kind;
    public final Object owner;

    public PakarMethodHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (kind) {
            case 0: {
                ApkTransferController host = (ApkTransferController) owner;
                // The pickers are answered later through onActivityResult; every other method runs
                // on the transfer executor, and ChannelTask kind 2 answers unknown ones.
                if (call.method.equals("import") || call.method.equals("export")) {
                    // Only one picker result may be parked at a time, so a second import or export
                    // while one is open is rejected instead of overwriting host.picker.
                    if (host.picker != null) {
                        result.error("upgrade_rejected", "Finish the open APK document picker first", null);
                        return;
                    }
                    boolean export = call.method.equals("export");
                    Intent intent = new Intent(export
                            ? Intent.ACTION_CREATE_DOCUMENT
                            : Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/vnd.android.package-archive");
                    if (export) {
                        intent.putExtra(Intent.EXTRA_TITLE, host.activity.getPackageName() + ".apk");
                    }
                    // Parked before launching so that onActivityResult can find it; the catch
                    // clears it again if the activity cannot start, so a later picker is not
                    // blocked.
                    host.picker = result;
                    try {
                        // The request code is how onActivityResult tells which direction was
                        // picked.
                        host.activity.startActivityForResult(
                                intent, export ? host.exportRequestCode : host.importRequestCode);
                    } catch (Exception e) {
                        host.picker = null;
                        result.error("document_failed", e.getMessage(), null);
                    }
                    return;
                }
                // Incremented before execute, so the work is already counted before the executor
                // starts the task.
                host.pendingTasks.incrementAndGet();
                host.executor.execute(new ChannelTask(host, call, result, 2));
                return;
            }
            case 1: {
                NsdUpdateDiscovery discovery = (NsdUpdateDiscovery) owner;
                // The discover stays pending until stopDiscovery or a failure answers it; the
                // multicast lock is held while a discovery or a registration needs it.
                if (call.method.equals("discover")) {
                    // A new discover first ends any running one, and stopDiscovery answers that
                    // earlier pending discover with this reason, so only one discover result is
                    // ever parked.
                    discovery.stopDiscovery("Package discovery replaced");
                    // Services found by the previous scan are forgotten before the new scan
                    // starts.
                    discovery.discoveredServices.clear();
                    discovery.discoveryCallback = result;
                    discovery.acquireMulticastLock();
                    // The listener is tagged with the current generation, and its callbacks carry
                    // that generation along.
                    DiscoveryListener listener = new DiscoveryListener(discovery, discovery.generation, 0);
                    discovery.discoveryListener = listener;
                    try {
                        discovery.nsdManager.discoverServices(discovery.serviceType,
                                NsdManager.PROTOCOL_DNS_SD, listener);
                    } catch (Exception e) {
                        // A synchronous failure to start the scan answers the parked discover
                        // through stopDiscovery.
                        discovery.stopDiscovery("DNS-SD scan failed");
                    }
                } else if (call.method.equals("advertise")) {
                    String name = call.argument("name");
                    Integer port = call.argument("port");
                    String instance = call.argument("instance");
                    // The service name is checked by isValidServiceName with a limit of 63 and the
                    // instance with a limit of 128; a port of 0 or above 65535 is rejected. All of
                    // this happens before stopRegistration, so an invalid request leaves the
                    // current advertisement running.
                    if (name == null || !NsdUpdateDiscovery.isValidServiceName(name, 63) || instance == null
                            || !NsdUpdateDiscovery.isValidServiceName(instance, 128) || port == null
                            || port < 1 || port > 65535) {
                        result.error("registration_failed", "Invalid package advertisement", null);
                        return;
                    }
                    // Only one advertisement exists at a time; the earlier pending advertise is
                    // answered with this reason.
                    discovery.stopRegistration("Package advertisement replaced");
                    // The TXT attributes are the ones NsdResolveTask accepts from a peer.
                    NsdServiceInfo info = new NsdServiceInfo();
                    info.setServiceName(name);
                    info.setServiceType(discovery.serviceType);
                    info.setPort(port);
                    info.setAttribute("product", "pakarcontroller-mobile");
                    info.setAttribute("kind", "android-app");
                    info.setAttribute("instance", instance);
                    // Set before registering, since the registered callback may come at once.
                    NsdRegistration registration = new NsdRegistration(discovery);
                    discovery.registrationListener = registration;
                    discovery.registrationCallback = result;
                    discovery.acquireMulticastLock();
                    try {
                        discovery.nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD,
                                registration);
                    } catch (Exception e) {
                        // A synchronous failure answers the parked advertise through
                        // stopRegistration.
                        discovery.stopRegistration("DNS-SD registration failed");
                    }
                } else if (call.method.equals("stopDiscovery")) {
                    discovery.stopDiscovery(null);
                    // The caller is answered with success here, whatever stopDiscovery did with a
                    // parked discover.
                    result.success(null);
                } else if (call.method.equals("stopAdvertising")) {
                    discovery.stopRegistration("Package advertisement stopped");
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                return;
            }
            default: {
                BleConnectionManager manager = (BleConnectionManager) owner;
                // The checks in the manager throw; the channel answers those with an error.
                switch (call.method) {
                    case "permission": {
                        // An empty list means every needed permission is already granted, so the
                        // answer comes at once.
                        List<String> missing = manager.missingPermissions();
                        if (missing.isEmpty()) {
                            result.success(MapUtils.mapOf(
                                    new KeyValue("granted", true),
                                    new KeyValue("missing_permissions", missing)));
                            return;
                        }
                        // MainActivity.onRequestPermissionsResult answers the one open request.
                        if (manager.permissionResult != null) {
                            // A second request while one is open throws; the first result stays
                            // parked.
                            HandlerFactory.throwIllegalState("Bluetooth permission request already open");
                        }
                        manager.permissionResult = result;
                        // The request code 3080 is what the permission callback receives for this
                        // request.
                        manager.activity.requestPermissions(missing.toArray(new String[0]), 3080);
                        return;
                    }
                    case "enable":
                        // The system asks the user; the outcome is not awaited.
                        manager.checkBluetoothAvailable(false);
                        manager.activity.startActivity(new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        result.success(null);
                        return;
                    case "scan":
                        // The manager keeps the result and answers it when the scan ends, which
                        // PostedTask kind 0 triggers by calling stopScan.
                        manager.startScan(result);
                        return;
                    case "connect":
                        manager.connect(call.<String>argument("address"), result);
                        return;
                    case "write": {
                        // A missing session becomes -1; the bytes and the result travel together
                        // as one queued request.
                        Number session = call.argument("session");
                        manager.writeQueue.addLast(new BleWriteRequest(
                                session == null ? -1 : session.intValue(),
                                call.<byte[]>argument("bytes"),
                                result));
                        // The request is added at the tail, then a drain is attempted at once
                        // instead of waiting for another write.
                        manager.drainWriteQueue();
                        return;
                    }
                    case "disconnect":
                        manager.disconnect("Bluetooth disconnected");
                        result.success(null);
                        return;
                    default:
                        result.notImplemented();
                }
                return;
            }
        }
    }
}
