/*
 * Forwards DNS-SD resolve callbacks onto the owner's handler as posted tasks, each tagged with the
 * generation captured when the resolve began.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;

/**
 * Kind 0 resolves for NsdUpdateDiscovery, any other kind for NsdDiscoverySession. A failed resolve
 * is posted like a resolved one: the unresolved service has no host, so it is dropped and the queue
 * moves on.
 */
public final class ResolveListener implements android.net.nsd.NsdManager.ResolveListener {
    public final Object owner;
    /**
     * The owner's generation at creation time, handed on unchanged to every task this listener
     * posts.
     */
    public final int generation;
    public final int kind;

    public ResolveListener(Object owner, int generation, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo) {
        // The kind decides the owner's type, so the cast below must match the owner given to the
        // constructor.
        if (kind == 0) {
            NsdUpdateDiscovery discovery = (NsdUpdateDiscovery) owner;
            discovery.handler.post(new NsdResolveTask(discovery, generation, serviceInfo, 0));
        } else {
            NsdDiscoverySession session = (NsdDiscoverySession) owner;
            session.handler.post(new NsdServiceResolver(generation, session, serviceInfo, 1));
        }
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        onServiceResolved(serviceInfo);
    }
}
