/*
 * Runs DNS-SD discovery for one fixed service type through NsdManager and installs a method call
 * handler on a message channel. Found services collect in an insertion-ordered map and are
 * returned when discovery stops. Resolves wait in a queue and run one at a time. A generation
 * counter, bumped on each stop, turns resolve work left over from an earlier discovery into a
 * no-op. A single Wi-Fi multicast lock is held while discovery, a registration or keepMulticast
 * needs it.
 */
package unnamed;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import ir.prisario.pakar.pakarcontroller.MainActivity;

import java.util.LinkedHashMap;

public final class NsdUpdateDiscovery {
    public final NsdManager nsdManager;
    public final WifiManager wifiManager;
    public final Handler handler;
    public final MessageChannel channel;
    public final String serviceType;
    public final TaskDeque pendingResolves;
    public final LinkedHashMap discoveredServices;
    public MethodResult registrationCallback;
    public NsdRegistration registrationListener;
    public DiscoveryListener discoveryListener;
    public MethodResult discoveryCallback;
    public int generation;
    public WifiManager.MulticastLock multicastLock;
    public boolean keepMulticast;
    /**
     * True while one resolveService call is in flight; together with pendingResolves it keeps
     * resolves to one at a time.
     */
    public boolean resolving;
    public boolean closed;

    public NsdUpdateDiscovery(MainActivity activity, BinaryMessenger messenger) {
        this.nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        this.wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
        this.channel = new MessageChannel(messenger, "ir.prisario.pakar/app-update-discovery", 1);
        this.serviceType = "_pakar-update._tcp.";
        this.pendingResolves = new TaskDeque();
        this.discoveredServices = new LinkedHashMap();
        this.channel.setMethodCallHandler(new PakarMethodHandler(1, this));
    }

    /**
     * Accepts 1 to maxLength characters with none below space and no DEL. With maxLength 3, "abc"
     * passes, "abcd" fails on length, and a name holding a tab fails on that character.
     */
    public static boolean isValidServiceName(String s, int maxLength) {
        if (s.length() > 0 && s.length() <= maxLength) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c < ' ' || c == '\u007f') {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps a lock that is still held and otherwise makes a new one. Reference counting is turned
     * off, so a single release frees the lock however often acquire ran.
     */
    public final void acquireMulticastLock() {
        WifiManager.MulticastLock lock = this.multicastLock;
        if (lock != null && lock.isHeld()) {
            return;
        }
        WifiManager.MulticastLock newLock = this.wifiManager.createMulticastLock("pakar-package-discovery");
        newLock.setReferenceCounted(false);
        newLock.acquire();
        this.multicastLock = newLock;
    }

    /**
     * Acts only while a discovery call is pending. Clearing discoveryCallback first lets
     * releaseIdleMulticastLock drop the lock, and the generation bump voids queued or running
     * resolves. A null message answers the call with the collected services as a list; otherwise
     * the call fails with discovery_failed.
     */
    public final void stopDiscovery(final String errorMessage) {
        MethodResult methodResult = this.discoveryCallback;
        if (methodResult != null) {
            this.discoveryCallback = null;
            this.generation++;
            DiscoveryListener discoveryListener = this.discoveryListener;
            if (discoveryListener != null) {
                try {
                    this.nsdManager.stopServiceDiscovery(discoveryListener);
                } catch (Exception ignored) {
                }
            }
            this.discoveryListener = null;
            this.pendingResolves.clear();
            this.resolving = false;
            releaseIdleMulticastLock();
            if (errorMessage == null) {
                methodResult.success(ImmutableLists.toList(this.discoveredServices.values()));
            } else {
                methodResult.error("discovery_failed", errorMessage, null);
            }
        }
    }

    public final void releaseIdleMulticastLock() {
        // The lock is kept while the keep flag, an active discovery or a registration still needs
        // it.
        if (!this.keepMulticast && this.discoveryCallback == null && this.registrationListener == null) {
            WifiManager.MulticastLock lock = this.multicastLock;
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
            this.multicastLock = null;
        }
    }

    public final void resolveNext(final int generation) {
        // Starts the next queued resolve only when this object is open, the generation is current
        // and no resolve is running. If resolveService throws, that entry is dropped and the next
        // one is tried, so one bad entry does not stall the queue.
        if (this.closed || generation != this.generation || this.resolving || this.pendingResolves.isEmpty()) {
            return;
        }
        this.resolving = true;
        NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) this.pendingResolves.removeFirst();
        try {
            this.nsdManager.resolveService(nsdServiceInfo, new ResolveListener(this, generation, 0));
        } catch (Exception ignored) {
            this.resolving = false;
            resolveNext(generation);
        }
    }

    /**
     * Both fields are cleared before unregistering, so the lock release at the end sees no
     * registration. A pending registration call fails with registration_stopped.
     */
    public final void stopRegistration(final String errorMessage) {
        NsdRegistration listener = this.registrationListener;
        this.registrationListener = null;
        MethodResult result = this.registrationCallback;
        this.registrationCallback = null;
        if (listener != null) {
            try {
                this.nsdManager.unregisterService(listener);
            } catch (Exception ignored) {
            }
        }
        if (result != null) {
            result.error("registration_stopped", errorMessage, null);
        }
        releaseIdleMulticastLock();
    }
}
