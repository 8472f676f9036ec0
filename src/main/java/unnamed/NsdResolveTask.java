/*
 * Handles two steps of network-service discovery for an NsdUpdateDiscovery owner. In mode 0 it
 * takes a resolved service, checks that the owner is open and the generation current, and decodes
 * the host and the product, kind and instance TXT attributes. A matching service with a usable
 * address and port is stored in discoveredServices under its URL, after which resolving is cleared
 * and resolveNext is called. Any other mode queues a newly found service in pendingResolves,
 * unless a limit is hit, and calls resolveNext.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.Map;

public final class NsdResolveTask implements Runnable {
    public final int mode;
    public final NsdUpdateDiscovery owner;
    public final int sessionId;
    public final NsdServiceInfo serviceInfo;

    public NsdResolveTask(NsdUpdateDiscovery owner, int sessionId, NsdServiceInfo serviceInfo, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.sessionId = sessionId;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // A closed owner or a stale generation stops here, without clearing resolving or
                // calling resolveNext.
                if (owner.closed || sessionId != owner.generation) {
                    return;
                } else {
                    final NsdServiceInfo info = serviceInfo;
                    final InetAddress hostInet = info.getHost();
                    // A missing host leaves addr null, which fails the match below.
                    final String addr = (hostInet != null) ? hostInet.getHostAddress() : null;

                    final byte[] productBytes;

                    // TXT attribute values are raw bytes decoded as UTF-8; a missing product or
                    // kind gives null and fails the match, while a missing instance becomes the
                    // empty string.
                    productBytes = (byte[]) info.getAttributes().get("product");
                    final String product = (productBytes != null) ? new String(productBytes, Charsets.UTF_8) : null;

                    final byte[] kind = (byte[]) info.getAttributes().get("kind");
                    final String kindStr = (kind != null) ? new String(kind, Charsets.UTF_8) : null;

                    final byte[] instance = (byte[]) info.getAttributes().get("instance");
                    final String instanceStr = (instance != null) ? new String(instance, Charsets.UTF_8) : "";

                    // Addresses containing '%', such as IPv6 addresses with a zone index, are
                    // rejected.
                    if (Equality.areEqual(product, "pakarcontroller-mobile") &&
                            Equality.areEqual(kindStr, "android-app") && (addr != null) &&
                                    !StringSplitter.containsChar(addr, '%')) {
                        final int port = info.getPort();
                        // Only ports 1 through 65535 are accepted.
                        if (1 <= port && port < 65536) {
                            if (NsdUpdateDiscovery.isValidServiceName(instanceStr, 128)) {
                                // IPv6 literals need brackets inside a URL
                                final String url = "http://" + (
                                        StringSplitter.containsChar(addr, ':')
                                                ? ("[" + addr + "]") : addr) + ':' + info.getPort();
                                Map map = owner.discoveredServices;
                                final String rawServiceName = info.getServiceName();
                                map.put(url, MapUtils.mapOf(
                                        new KeyValue("name", StringSplitter.truncate(rawServiceName, 96)),
                                                new KeyValue("endpoint", url), new KeyValue("address", addr),
                                                        new KeyValue("instance_id", instanceStr)));
                            }
                        }
                    }
                    // Cleared for every non-stale result, whether it was stored or filtered out,
                    // before resolveNext runs.
                    owner.resolving = false;
                }
                owner.resolveNext(sessionId);
                return;
            default:
                final NsdUpdateDiscovery discovery = owner;
                final boolean closed = discovery.closed;
                final TaskDeque pending = discovery.pendingResolves;
                // New services are dropped once 64 are waiting or 128 are stored, which bounds
                // both collections.
                if (closed || sessionId != discovery.generation || pending.size() >= 64 ||
                        discovery.discoveredServices.size() >= 128) {
                    return;
                } else {
                    pending.addLast(serviceInfo);
                    owner.resolveNext(sessionId);
                    return;
                }
        }
    }
}
