/*
 * Moves NsdManager discovery callbacks onto the owner's main-thread handler. Found services become
 * resolve tasks, a failed start of an update scan becomes a DnsSdScanFailure, and every other
 * callback is ignored. The generation is fixed at construction, so a listener keeps tagging its
 * posts with the scan it was made for even after the owner has started a newer one.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;

/**
 * Kind 0 scans for update peers (NsdUpdateDiscovery), any other kind for boards
 * (NsdDiscoverySession). Callbacks are posted to the owner's main-thread handler with the scan's
 * generation, so the tasks can drop those of an older scan.
 */
public final class DiscoveryListener implements android.net.nsd.NsdManager.DiscoveryListener {
    public final Object owner;
    public final int generation;
    public final int kind;

    public DiscoveryListener(Object owner, int generation, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public final void onServiceFound(NsdServiceInfo serviceInfo) {
        // Kind 0 casts owner to NsdUpdateDiscovery and any other kind casts it to
        // NsdDiscoverySession, so the owner must match the kind.
        if (kind == 0) {
            NsdUpdateDiscovery discovery = (NsdUpdateDiscovery) owner;
            discovery.handler.post(new NsdResolveTask(discovery, generation, serviceInfo, 1));
        } else {
            NsdDiscoverySession session = (NsdDiscoverySession) owner;
            // The task holds the found service until the session resolves it.
            session.handler.post(new NsdServiceResolver(generation, session, serviceInfo, 0));
        }
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // A board scan that fails still has its discover answered by "stop", with no boards.
        if (kind == 0) {
            NsdUpdateDiscovery discovery = (NsdUpdateDiscovery) owner;
            discovery.handler.post(new DnsSdScanFailure(generation, discovery, errorCode));
        }
    }

    /**
     * Stop failures, start and stop notices and lost services change nothing. A lost service stays
     * in any list already collected.
     */
    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public final void onServiceLost(NsdServiceInfo serviceInfo) {
    }
}
