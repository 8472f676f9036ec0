/*
 * Serves the board discovery channel on the main thread. discover keeps its result open and starts
 * an NsdManager scan, tagging the listener with the current generation. Found services wait in
 * pending and go through resolveNext one at a time, and stopDiscovery is the single place that
 * answers the held result, stops the scan, clears the queue and bumps the generation. Bumping the
 * generation makes callbacks and queued tasks from the ended scan drop out of resolveNext and of
 * the generation-checked tasks.
 */
package unnamed;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import ir.prisario.pakar.pakarcontroller.MainActivity;

import java.util.LinkedHashMap;

/**
 * Board discovery on the discovery channel. "discover" stays pending while boards are found and
 * resolved one at a time; "stop" answers it with the boards collected so far.
 */
public final class NsdDiscoverySession implements MethodCallHandler {
    public final NsdManager nsdManager;
    public final Handler handler;
    public final MessageChannel methodChannel;
    public final TaskDeque pending;
    /**
     * Holds the collected boards in insertion order, which is the order stop returns them in.
     */
    public final LinkedHashMap services;
    public int generation;
    /**
     * This flag is true from the start of a resolve until something resets it, and it keeps
     * resolves one at a time.
     */
    public boolean resolving;
    public DiscoveryListener listener;
    /**
     * Non-null only while a discover is waiting for its answer.
     */
    public MethodResult discoveryResult;

    public NsdDiscoverySession(MainActivity activity, BinaryMessenger messenger) {
        this.nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
        this.methodChannel = new MessageChannel(messenger, "ir.prisario.pakar/discovery", 1);
        this.pending = new TaskDeque();
        this.services = new LinkedHashMap();
        this.methodChannel.setMethodCallHandler(this);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (call.method) {
            case "discover": {
                // A discover still pending is answered with an error before the new scan starts.
                stopDiscovery("Discovery replaced");
                // Clearing only after the stop means the old result got its error before the list
                // is emptied.
                this.services.clear();
                this.discoveryResult = result;
                // The listener is built after stopDiscovery may have bumped the generation, so it
                // always carries the current generation.
                DiscoveryListener discoveryListener = new DiscoveryListener(this, this.generation, 1);
                this.listener = discoveryListener;
                try {
                    this.nsdManager.discoverServices("_pakarcontroller._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                } catch (Exception e) {
                    // discoveryResult was just set, so the new call is answered with this error
                    // and the scan state is reset.
                    stopDiscovery("DNS-SD scan failed");
                }
                return;
            }
            case "stop":
                stopDiscovery(null);
                // The stop call is always answered. A pending discover is answered too, with the
                // list, but only if one exists.
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    public final void stopDiscovery(final String errorMessage) {
        MethodResult methodResult = this.discoveryResult;
        // Only a pending discovery is stopped, so the result is answered once. Bumping generation
        // makes in-flight resolves stale.
        if (methodResult != null) {
            this.discoveryResult = null;
            this.generation++;
            DiscoveryListener discoveryListener = this.listener;
            if (discoveryListener != null) {
                try {
                    // This call can throw when the listener was never registered, for example
                    // after discoverServices itself threw. The result is answered either way.
                    this.nsdManager.stopServiceDiscovery(discoveryListener);
                } catch (Exception ignored) {
                }
            }
            this.listener = null;
            // Queued services from the ended scan are dropped. Clearing resolving lets the next
            // scan resolve at once, even if an old resolve never reports back.
            this.pending.clear();
            this.resolving = false;
            if (errorMessage == null) {
                // The list is a copy, so later scans do not change what was sent. If nothing was
                // resolved, it is empty.
                methodResult.success(ImmutableLists.toList(this.services.values()));
            } else {
                methodResult.error("discovery_failed", errorMessage, null);
            }
        }
    }

    public final void resolveNext(final int generation) {
        // One resolve at a time; stale generations, a busy resolver and an empty queue are ignored.
        if (generation != this.generation || this.resolving || this.pending.isEmpty()) {
            return;
        }
        // The flag is set before the call, so a reentrant resolveNext sees the resolver busy.
        this.resolving = true;
        NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) this.pending.removeFirst();
        try {
            // The resolve listener carries this generation, so a resolve that finishes after a
            // stop can be told apart.
            this.nsdManager.resolveService(nsdServiceInfo, new ResolveListener(this, generation, 1));
        } catch (Exception ignored) {
            // A service whose resolve throws is dropped and the next is tried.
            this.resolving = false;
            // Each service that throws adds one level of recursion, bounded by the length of the
            // queue.
            resolveNext(generation);
        }
    }
}
