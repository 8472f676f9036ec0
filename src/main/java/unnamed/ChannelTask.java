/*
 * Runs one of several deferred callbacks, chosen by kind, each reading its receiver, callback and
 * payload from final fields. Kinds 0 and 1 finish a document pick. Kind 2 dispatches an upgrade
 * method call to an ApkTransferController and posts the response or exception to the UI thread as
 * a new task of kind 3 or 4. Kind 5 answers a pending NSD registration. Any other kind stores a
 * BLE scan result. Branches that reply check the host's retired or closed flag first, so nothing
 * is answered after shutdown.
 */
package unnamed;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ChannelTask implements Runnable {
  /**
   * Selects the branch in run: 0 to 5 are handled explicitly, and every other value is treated as
   * a BLE scan result.
   */
  public final int kind;
  public final Object receiver;
  public final Object callback;
  public final Object payload;

  /**
   * Kind comes last here although it is the first field, so callers must keep this argument order.
   */
  public ChannelTask(Object receiver, Object callback, Object payload, int kind) {
    this.kind = kind;
    this.receiver = receiver;
    this.callback = callback;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        ApkTransferController host = (ApkTransferController) this.receiver;
        MethodResult result = (MethodResult) this.callback;
        Map<String, Object> response = (Map<String, Object>) this.payload;
        // The picker slot is cleared before the retired check, so it is released even when no
        // reply is sent.
        host.picker = null;
        if (host.retired) {
          return;
        }
        result.success(response);
        return;
      }
      case 1: {
        ApkTransferController host = (ApkTransferController) this.receiver;
        MethodResult result = (MethodResult) this.callback;
        Exception error = (Exception) this.payload;
        host.picker = null;
        if (host.retired) {
          return;
        }
        // The exception message may be null here, unlike kind 4, which substitutes a default text.
        result.error("document_failed", error.getMessage(), null);
        return;
      }
      case 2: {
        ApkTransferController host = (ApkTransferController) this.receiver;
        MethodCall call = (MethodCall) this.callback;
        MethodResult result = (MethodResult) this.payload;
        try {
          if (host.retired) {
            // The exception goes to the catch below, but kind 4 also checks retired and drops it,
            // so a retired controller gets no reply while finally still decrements pendingTasks.
            throw new IllegalStateException("Upgrade channel closed");
          }
          // Drop a staged transfer that has been idle for more than ten minutes.
          if (!call.method.equals("cleanup")
              && host.staged != null
              && SystemClock.elapsedRealtime() - host.staged.lastActivity > 600000L) {
            // A cleanup call skips this idle check and goes straight to cleanStaging.
            host.clearStagedTransfer();
          }
          Object raw = call.arguments;
          // Null or non-map arguments become an empty map, so the handlers below never receive
          // null arguments.
          Map<String, Object> args = raw instanceof Map<?, ?> ? (Map<String, Object>) raw : null;
          if (args == null) {
            args = Collections.emptyMap();
          }
          final Map<String, Object> response;
          switch (call.method) {
            case "info":
              response = host.describeInstalledApk();
              break;
            case "cleanup":
              response = host.cleanStaging();
              break;
            case "peerInfo":
              response = host.deviceInfo();
              break;
            case "begin":
              response = host.beginTransfer(args, false);
              break;
            case "abort":
              // If requireStaged throws, clearStagedTransfer is skipped and the error is reported
              // through kind 4.
              host.requireStaged(args);
              host.clearStagedTransfer();
              response = Collections.singletonMap("aborted", Boolean.TRUE);
              break;
            case "write":
              response = host.writeChunk(args);
              break;
            case "read":
              response = host.readInstalledChunk(args);
              break;
            case "finish":
              response = host.verifyStagedApk(args);
              break;
            case "install":
              response = host.commitInstall(args);
              break;
            case "permission":
              host.activity.runOnUiThread(
                  new ApkTransferUiTask(
                      host,
                      0));
              // The UI task is only posted, not awaited, so this status is read before the
              // permission request has run; the added "requested" flag marks that it was asked
              // for.
              final Map<String, Object> status = host.transferStatus();
              // Copying into a LinkedHashMap keeps the status key order and gives a mutable map,
              // and putAll overwrites any existing "requested" key.
              final LinkedHashMap<String, Object> next = new LinkedHashMap<String, Object>(status);
              next.putAll(Collections.singletonMap("requested", Boolean.TRUE));
              response = next;
              break;
            case "status":
              response = host.transferStatus();
              break;
            default:
              throw new IllegalStateException("Unknown upgrade method");
          }
          // The result object is only touched on the UI thread, through kind 3 here or kind 4
          // below.
          host.activity.runOnUiThread(new ChannelTask(host, result, response, 3));
          return;
        } catch (Exception e) {
          host.activity.runOnUiThread(new ChannelTask(host, result, e, 4));
          return;
        } finally {
          // Runs on every path, so each dispatched call is counted off pendingTasks exactly once.
          host.pendingTasks.decrementAndGet();
        }
      }
      case 3: {
        ApkTransferController host = (ApkTransferController) this.receiver;
        MethodResult result = (MethodResult) this.callback;
        Map<String, Object> response = (Map<String, Object>) this.payload;
        // The controller can be retired between dispatch and delivery, so the flag is checked
        // again here.
        if (!host.retired) {
          result.success(response);
        }
        return;
      }
      case 4: {
        ApkTransferController host = (ApkTransferController) this.receiver;
        MethodResult result = (MethodResult) this.callback;
        Exception error = (Exception) this.payload;
        if (!host.retired) {
          String message = error.getMessage();
          // A null message falls back to "Upgrade rejected"; the code "upgrade_rejected" is the
          // same for every failure.
          result.error("upgrade_rejected", message == null ? "Upgrade rejected" : message, null);
        }
        return;
      }
      case 5: {
        NsdUpdateDiscovery host = (NsdUpdateDiscovery) this.receiver;
        NsdRegistration registration = (NsdRegistration) this.callback;
        NsdServiceInfo info = (NsdServiceInfo) this.payload;
        // Events from a replaced listener or after close are ignored.
        if (host.registrationListener != registration || host.closed) {
          return;
        }
        MethodResult result = host.registrationCallback;
        // The callback is cleared before replying, so a second registration event finds null and
        // cannot answer the same result twice.
        host.registrationCallback = null;
        if (result != null) {
          result.success(
              MapUtils.mapOf(
                  new KeyValue("name", info.getServiceName()),
                  new KeyValue("port", info.getPort())));
        }
        return;
      }
      default: {
        BleConnectionManager host = (BleConnectionManager) this.receiver;
        BleScanCallback listener = (BleScanCallback) this.callback;
        ScanResult result = (ScanResult) this.payload;
        // Events from a stale scan callback are dropped, and at 64 entries every event is dropped,
        // including one for an address already stored.
        if (host.scanCallback != listener || host.discoveredDevices.size() >= 64) {
          return;
        }
        String address = result.getDevice().getAddress();
        ScanRecord record = result.getScanRecord();
        String scannedName = record == null ? null : record.getDeviceName();
        // Keyed by address, so repeated advertisements from one device replace its entry with the
        // latest name and RSSI instead of growing the map.
        host.discoveredDevices.put(
            address,
            MapUtils.mapOf(
                new KeyValue("address", address),
                new KeyValue("name", scannedName == null ? "PakarController" : scannedName),
                new KeyValue("rssi", result.getRssi())));
        return;
      }
    }
  }
}
