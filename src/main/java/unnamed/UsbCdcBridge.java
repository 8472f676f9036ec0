/*
 * Bridges a host-side message channel to a USB CDC serial device: method calls list supported
 * devices, connect, write and disconnect, while an event channel reports session disconnections. A
 * connect finds the device's CDC control and data interfaces and asks for USB permission if
 * needed. It then claims both interfaces, sets up the line and starts a reader on its own
 * executor, while writes go through a separate single-thread executor. Session state lives in
 * mutable fields of this one object. A session counter ties writes, disconnects and the reader to
 * the session current when they were created, so stale requests are refused.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ir.prisario.pakar.pakarcontroller.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class UsbCdcBridge implements MethodCallHandler, EventStreamHandler {
   public final Activity context;
   public final UsbManager usbManager;
   public final Handler mainHandler;
   /**
    * Single-threaded so accepted writes reach the endpoint one at a time in the order they were
    * queued; the reader started by openSession runs on its own executor and cannot hold up writes.
    */
   public final ExecutorService writeExecutor;
   public final ExecutorService readExecutor;
   public final MessageChannel methodChannel;
   public final MessageChannel eventChannel;
   /**
    * Current session id. openSession raises it and hands out the new value; closeSession raises it
    * again, so an id issued earlier no longer equals get() and writes or disconnects carrying it
    * are refused.
    */
   public final AtomicLong sessionCounter;
   public final String permissionAction;
   public final AtomicInteger pendingDeliveries;
   public final UsbPermissionReceiver permissionReceiver;

   public UsbDevice device;
   public UsbDeviceConnection connection;
   public UsbInterface controlInterface;
   public UsbInterface dataInterface;
   public UsbEndpoint writeEndpoint;
   public UsbDevice pendingDevice;
   /**
    * Caller-supplied id of whoever opened the current session; disconnect may match on it instead
    * of the session id. Null while no session is open.
    */
   public Long owner;
   /**
    * Owner of the permission request still waiting, kept together with pendingDevice and
    * pendingPermissionResult; onMethodCall sets and clears the three together.
    */
   public Long permissionOwner;
   /**
    * Count checked against the cap of 8 in the write case; it is raised on the calling thread
    * before each task is queued.
    */
   public int pendingWrites;
   /**
    * Volatile so a change made on another thread is seen by the next onMethodCall, which refuses
    * every call once it is true.
    */
   public volatile boolean disposed;
   /**
    * Set while the event stream has a listener; closeSession sends disconnected events only when
    * it is non-null, otherwise they are dropped.
    */
   public EventSink eventSink;
   /**
    * Result of a connect call left unanswered while the system permission dialog is open; while it
    * is non-null, further connect calls fail with usb_busy.
    */
   public MethodResult pendingPermissionResult;

   /**
    * Wires both channels to this object and registers permissionReceiver for the permission action
    * and for device detach, so the broadcast requested in connect reaches it.
    */
   public UsbCdcBridge(MainActivity context, BinaryMessenger messenger) {
      this.context = context;
      this.usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.writeExecutor = Executors.newSingleThreadExecutor();
      this.readExecutor = Executors.newSingleThreadExecutor();
      this.methodChannel = new MessageChannel(messenger, "ir.prisario.pakar/usb", 1);
      this.eventChannel = new MessageChannel(messenger, "ir.prisario.pakar/usb-events", 0);
      this.sessionCounter = new AtomicLong(0L);
      // Prefixed with the package name; the same string feeds the receiver's filter and the
      // PendingIntent built in connect, and the two must match for the reply to arrive.
      this.permissionAction = context.getPackageName() + ".USB_PERMISSION";
      this.pendingDeliveries = new AtomicInteger(0);
      this.permissionReceiver = new UsbPermissionReceiver(this);

      this.methodChannel.setMethodCallHandler(this);
      this.eventChannel.setStreamHandler(this);
      final IntentFilter filter = new IntentFilter(this.permissionAction);
      filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
      // API 33 and later register through AudioFocusCompat.registerNotExportedReceiver; older
      // releases use the plain registerReceiver call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         AudioFocusCompat.registerNotExportedReceiver(context, permissionReceiver, filter);
      } else {
         this.context.registerReceiver(permissionReceiver, filter);
      }

   }

   /**
    * Returns the first control/data interface pair that has both a bulk IN and a bulk OUT
    * endpoint. It returns null when the vendor id or product name differs or no pair qualifies.
    * The devices, connect and openSession paths all go through it, so a device that fails this
    * match is never listed or opened.
    */
   public static CdcEndpoints findCdcEndpoints(UsbDevice device) {
      if (device.getVendorId() == 12346 && Equality.areEqual(device.getProductName(), "PakarController")) {
         int interfaceCount = device.getInterfaceCount();

         for (int i = 0; i < interfaceCount; ++i) {
            UsbInterface control = device.getInterface(i);
            // CDC communication interface (class 2, subclass 2 = abstract control model)
            if (control.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control.getInterfaceSubclass() == 2) {
               // The inner scan walks every interface again, not only later ones; only the id test
               // below picks the data interface. Example: a control interface with id 0 pairs only
               // with a CDC data interface whose id is 1.
               int dataCount = device.getInterfaceCount();

               for (int j = 0; j < dataCount; ++j) {
                  UsbInterface data = device.getInterface(j);
                  // CDC data interface directly following the control interface
                  if (data.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && data.getId() == control.getId() + 1) {
                     int endpointCount = data.getEndpointCount();
                     ArrayList<UsbEndpoint> endpoints = new ArrayList<>(endpointCount);
                     for (int index = 0; index < endpointCount; ++index) {
                        endpoints.add(data.getEndpoint(index));
                     }

                     // bulk IN endpoint
                     UsbEndpoint readEndpoint = null;
                     for (UsbEndpoint endpoint : endpoints) {
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                           readEndpoint = endpoint;
                           break;
                        }
                     }

                     // bulk OUT endpoint
                     UsbEndpoint writeEndpoint = null;
                     for (UsbEndpoint endpoint : endpoints) {
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                           writeEndpoint = endpoint;
                           break;
                        }
                     }

                     // A pair missing either direction is skipped, and the outer loop moves on to
                     // the next control interface.
                     if (readEndpoint != null && writeEndpoint != null) {
                        return new CdcEndpoints(control, data, readEndpoint, writeEndpoint);
                     }
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Expects permission to be granted already. It rechecks the endpoints because the device may
    * have changed since connect looked at it. Each failure answers result with an error and closes
    * the connection it opened; fields are stored only after both setup transfers succeed, so a
    * half-configured connection is never kept.
    */
   public final void openSession(UsbDevice device, long owner, MethodResult result) {
      CdcEndpoints cdc = findCdcEndpoints(device);
      if (cdc == null) {
         result.error("usb_device", "CDC interface disappeared", null);
      } else {
         UsbInterface data = cdc.dataInterface;
         UsbInterface control = cdc.controlInterface;
         UsbDeviceConnection connection = this.usbManager.openDevice(device);
         if (connection == null) {
            result.error("usb_open", "Unable to open selected USB device", null);
         } else if (connection.claimInterface(control, false) && connection.claimInterface(data, false)) {
            // line coding: 115200 baud, 1 stop bit, no parity, 8 data bits
            byte [] lineCoding = new byte[7];
            lineCoding[0] = 0;
            lineCoding[1] = -62;
            lineCoding[2] = 1;
            lineCoding[3] = 0;
            lineCoding[4] = 0;
            lineCoding[5] = 0;
            lineCoding[6] = 8;
            // SET_LINE_CODING, then SET_CONTROL_LINE_STATE with DTR raised
            if (connection.controlTransfer(33, 32, 0, control.getId(), lineCoding, 7, 500) >= 0 && connection.controlTransfer(33, 34, 1, control.getId(), null, 0, 500) >= 0) {
               // A negative return from either transfer skips this, leaving the counter untouched.
               // Example: counter 3 becomes 4, and 4 is both the id returned to the caller and the
               // one given to the reader.
               final long newSession = this.sessionCounter.incrementAndGet();
               this.connection = connection;
               this.device = device;
               this.controlInterface = control;
               this.dataInterface = data;
               this.writeEndpoint = cdc.writeEndpoint;
               this.owner = owner;
               // The caller gets the session id before the reader is queued; the reader receives
               // the same id and connection, which ties its work to this session.
               result.success(Collections.singletonMap("session", newSession));
               CdcReader reader = new CdcReader(this, newSession, connection, cdc);
               this.readExecutor.execute(reader);
            } else {
               // Failures after opening leave every session field as it was, so connection stays
               // null and a new connect is still allowed.
               connection.close();
               result.error("usb_cdc", "CDC line setup failed", null);
            }
         } else {
            connection.close();
            result.error("usb_claim", "CDC interfaces are in use", null);
         }
      }
   }

   /**
    * Tears down the current session and retires its id. It runs even without an open connection
    * and still bumps the counter. Example: with session 4 open, closedSession is 4, the counter
    * becomes 5, and a later write tagged 4 is refused.
    */
   public final void closeSession(String reason) {
      long closedSession = this.sessionCounter.getAndIncrement();
      UsbDeviceConnection connection = this.connection;
      this.connection = null;
      this.device = null;
      this.writeEndpoint = null;
      if (connection != null) {
         UsbInterface claimedInterface;
         if ((claimedInterface = this.controlInterface) != null) {
            // Each release and the final close are wrapped separately, so one failure does not
            // stop the remaining cleanup.
            try {
               connection.releaseInterface(claimedInterface);
            } catch (Throwable ignored) {
            }
         }

         if ((claimedInterface = this.dataInterface) != null) {
            try {
               connection.releaseInterface(claimedInterface);
            } catch (Throwable ignored) {
            }
         }

         try {
            connection.close();
         } catch (Throwable ignored) {
         }

         // The disconnected event goes out only when a connection was actually open, and it
         // carries the retired id rather than the new counter value.
         EventSink sink = this.eventSink;
         if (sink != null) {
            Map event = MapUtils.mapOf(new KeyValue("session", closedSession), new KeyValue("type", "disconnected"), new KeyValue("reason", reason));
            sink.success(event);
         }
      }

      // Interfaces are cleared only after the release calls above, which read them.
      this.controlInterface = null;
      this.dataInterface = null;
      this.owner = null;
   }

   /**
    * Dispatches on the method name; each branch answers result once, except a connect waiting for
    * permission, whose result is parked in pendingPermissionResult until it is answered elsewhere,
    * for example by a disconnect from the same owner.
    */
   @Override
   public final void onMethodCall(MethodCall call, MethodResult result) {
      if (this.disposed) {
         result.error("usb_closed", "USB host disposed", null);
      } else {
         switch (call.method) {
            case "disconnect": {
                  Number value = call.argument("session");
                  Long session;
                  if (value != null) {
                     session = value.longValue();
                  } else {
                     session = null;
                  }

                  value = call.argument("owner");
                  Long requestOwner;
                  if (value != null) {
                     requestOwner = value.longValue();
                  } else {
                     requestOwner = null;
                  }

                  // A session id matches only while it equals the counter, so repeating a
                  // disconnect with an already closed id falls through to the owner check.
                  if (session != null && session.longValue() == this.sessionCounter.get()) {
                     this.closeSession("USB disconnected");
                  } else if (requestOwner != null) {
                     Long currentOwner = this.owner;
                     if (currentOwner != null && requestOwner.longValue() == currentOwner.longValue()) {
                        this.closeSession("USB disconnected");
                     }
                  }

                  // Separately from closing the session, the same owner also retires its waiting
                  // permission request; the parked connect result gets usb_cancelled so it is not
                  // left unanswered.
                  if (requestOwner != null) {
                     Long pendingOwner = this.permissionOwner;
                     if (pendingOwner != null && requestOwner.longValue() == pendingOwner.longValue()) {
                        MethodResult pendingPermissionResult = this.pendingPermissionResult;
                        if (pendingPermissionResult != null) {
                           pendingPermissionResult.error("usb_cancelled", "USB permission request retired", null);
                        }

                        this.pendingPermissionResult = null;
                        this.pendingDevice = null;
                        this.permissionOwner = null;
                     }
                  }

                  // disconnect reports success even when nothing matched.
                  result.success(null);
                  return;
               }
            case "connect": {
                  if (this.pendingPermissionResult != null) {
                     result.error("usb_busy", "A USB permission request is already open", null);
                     return;
                  }

                  // Only one connection at a time; the caller must disconnect first.
                  if (this.connection != null) {
                     result.error("usb_busy", "Disconnect the selected USB owner before selecting another interface", null);
                     return;
                  }

                  Number ownerValue = call.argument("owner");
                  Long requestOwner;
                  if (ownerValue != null) {
                     requestOwner = ownerValue.longValue();
                  } else {
                     requestOwner = null;
                  }

                  if (requestOwner == null) {
                     result.error("usb_owner", "USB request owner missing", null);
                     return;
                  }

                  Integer deviceId = call.argument("device_id");
                  Iterator<UsbDevice> attached = this.usbManager.getDeviceList().values().iterator();
                  UsbDevice selected;

                  // Stops at the device whose id equals device_id. With device_id missing, the
                  // loop condition stays true for every device, so the loop runs out, selected
                  // ends null and the usb_device error below is returned.
                  do {
                     if (!attached.hasNext()) {
                        selected = null;
                        break;
                     }

                     selected = attached.next();
                  } while (deviceId == null || selected.getDeviceId() != deviceId.intValue());

                  CdcEndpoints cdc;
                  if (selected != null) {
                     cdc = findCdcEndpoints(selected);
                  } else {
                     cdc = null;
                  }

                  if (selected != null && cdc != null) {
                     int selectedId = cdc.controlInterface.getId();
                     Integer requestedInterface = call.argument("interface");
                     // The requested interface must equal the control interface id that
                     // findCdcEndpoints picks for this device; a mismatch is answered like a
                     // missing device.
                     if (requestedInterface != null && selectedId == requestedInterface.intValue()) {
                        // Called although connection is already null here, so the counter still
                        // moves on and any earlier id is invalidated before a new one is issued.
                        this.closeSession("USB owner replaced");
                        if (this.usbManager.hasPermission(selected)) {
                           this.openSession(selected, requestOwner, result);
                           return;
                        }

                        // Without permission, the result is parked and the system dialog is
                        // requested; the answer comes back as a broadcast with permissionAction.
                        this.pendingPermissionResult = result;
                        this.pendingDevice = selected;
                        this.permissionOwner = requestOwner;
                        Intent intent = (new Intent(this.permissionAction)).setPackage(this.context.getPackageName());
                        // The device id is the request code, so different devices get separate
                        // PendingIntents while a repeat for the same device updates the existing
                        // one. FLAG_IMMUTABLE fixes the intent's content, and the explicit package
                        // limits delivery to this app.
                        this.usbManager.requestPermission(selected, PendingIntent.getBroadcast(this.context, selected.getDeviceId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        return;
                     }
                  }

                  result.error("usb_device", "Selected supported CDC interface is no longer attached", null);
                  return;
               }
            case "devices": {
                  Iterable<UsbDevice> attached = this.usbManager.getDeviceList().values();
                  ArrayList list = new ArrayList();
                  for (UsbDevice device : attached) {
                     CdcEndpoints cdc = findCdcEndpoints(device);
                     if (cdc != null) {
                        // Only devices accepted by findCdcEndpoints are listed. interface is the
                        // id connect expects back, and permission tells whether connect will open
                        // at once or prompt first. name falls back to a fixed label when the
                        // device reports none.
                        Map entry = MapUtils.mapOf(new KeyValue("device_id", device.getDeviceId()), new KeyValue("interface", cdc.controlInterface.getId()), new KeyValue("vendor_id", device.getVendorId()), new KeyValue("product_id", device.getProductId()), new KeyValue("name", device.getProductName() != null ? device.getProductName() : "ESP32-S3 CDC"), new KeyValue("permission", this.usbManager.hasPermission(device)));
                        if (entry != null) {
                           list.add(entry);
                        }
                     }
                  }

                  result.success(list);
                  return;
               }
            case "write": {
                  byte[] bytes = call.argument("bytes");
                  Number number = call.argument("session");
                  Long session;
                  if (number != null) {
                     session = Long.valueOf(number.longValue());
                  } else {
                     session = null;
                  }

                  // Read once into locals, so the queued task gets the same connection and
                  // endpoint that passed these checks.
                  UsbDeviceConnection connection = this.connection;
                  UsbEndpoint endpoint = this.writeEndpoint;
                  boolean invalid = false;
                  // A frame must hold 1 to 56 bytes; a null, empty or longer array is refused
                  // without touching the device. Example: 57 bytes yields the usb_session error.
                  if (bytes != null && bytes.length != 0 && bytes.length <= 56) {
                     invalid = false;
                  } else {
                     invalid = true;
                  }

                  if (!invalid) {
                     if (connection == null) {
                        invalid = true;
                     }

                     if (!invalid) {
                        if (endpoint == null) {
                           invalid = true;
                        }
                     }

                     if (!invalid) {
                        long current = this.sessionCounter.get();
                        // The write must name the current session; an id retired by closeSession,
                        // or no id at all, is refused.
                        if (session == null || session.longValue() != current) {
                           invalid = true;
                        }

                        if (!invalid) {
                           // At most 8 writes may be outstanding; a ninth is refused with usb_busy
                           // and nothing is sent.
                           if (this.pendingWrites >= 8) {
                              result.error("usb_busy", "USB write queue is full; nothing sent", null);
                              return;
                           }

                           ++this.pendingWrites;
                           // The result goes to the task, so this branch returns without answering
                           // it.
                           UsbWriteTask task = new UsbWriteTask(bytes, this, session, connection, endpoint, result);
                           this.writeExecutor.execute(task);
                           return;
                        }
                     }
                  }

                  // Every validation failure in this branch except the full queue shares this one
                  // usb_session error.
                  result.error("usb_session", "USB write has no current owner or valid bounded frame", null);
                  return;
               }
            default:
               result.notImplemented();
         }
      }
   }

   @Override
   public final void onListen(EventSink events) {
      // Stores the sink that closeSession uses for disconnected events.
      this.eventSink = events;
   }

   @Override
   public final void onCancel() {
      // After cancel, disconnected events are no longer sent.
      this.eventSink = null;
   }
}
