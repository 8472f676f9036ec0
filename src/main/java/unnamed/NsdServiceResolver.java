/*
 * Runnable that carries one NSD result back into a discovery session, with kind choosing the step.
 * Kind 0 queues a newly found service for resolving. Any other kind takes a resolved service,
 * records it as an endpoint entry keyed by its URL, and then frees the session to resolve the next
 * queued service. Both steps do nothing when the session's generation has changed since the task
 * was made, so results from a stopped or restarted discovery never reach the current one.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.Map;

public final class NsdServiceResolver implements Runnable {
    public final int kind;

    public final int generation;

    public final NsdDiscoverySession owner;

    public final NsdServiceInfo serviceInfo;

    public NsdServiceResolver(int generation,
                              NsdDiscoverySession owner,
                              NsdServiceInfo serviceInfo,
                              int kind) {
        this.kind = kind;
        this.generation = generation;
        this.owner = owner;
        this.serviceInfo = serviceInfo;
    }
    @Override
    public final void run() {
        NsdDiscoverySession discoverySession = this.owner;
        NsdServiceInfo serviceInfo = this.serviceInfo;
        int generation = this.generation;

        switch (this.kind) {
        case 0: {
            int currentGeneration = discoverySession.generation;
            TaskDeque pending = discoverySession.pending;
            // New finds are dropped once 64 services are waiting or 128 have been recorded. After
            // each accepted find, resolveNext is asked to start on the queue.
            if (generation == currentGeneration && pending.size() < 64 && discoverySession.services.size() < 128) {
                pending.addLast(serviceInfo);
                discoverySession.resolveNext(generation);
            }
            break;
        }
        default: {
            if (generation == discoverySession.generation) {
                InetAddress host = serviceInfo.getHost();
                String hostAddress;
                if (host != null) {
                    hostAddress = host.getHostAddress();
                } else {
                    hostAddress = null;
                }
                // TXT attributes arrive as raw bytes and are decoded as UTF-8. A missing key gives
                // null here, so app_id only matches when the board sent it.
                byte[] appIdBytes = (byte[]) serviceInfo.getAttributes().get("app_id");
                String appId = appIdBytes != null ? new String(appIdBytes, Charsets.UTF_8) : null;
                String serviceType = serviceInfo.getServiceType();
                // A service qualifies by its type prefix or by its app_id. One with no host
                // address is not recorded, but it still releases the resolver below.
                if ((serviceType.startsWith("_pakarcontroller.") || Equality.areEqual(appId, "atomicdeploy.pakarcontroller"))
                        && hostAddress != null) {
                    int port = serviceInfo.getPort();
                    // Addresses carrying a zone index ('%') are skipped
                    if (1 <= port && port < 65536 && !StringSplitter.containsChar(hostAddress, '%')) {
                        // IPv6 literals are bracketed in the URL
                        String endpoint = "http://" + (StringSplitter.containsChar(hostAddress, ':') ? "[" + hostAddress + "]" : hostAddress)
                                + ":" + serviceInfo.getPort();
                        // Entries are keyed by endpoint, so a service seen again at the same URL
                        // replaces its earlier entry instead of adding a second one.
                        Map services = discoverySession.services;
                        String serviceName = serviceInfo.getServiceName();
                        byte[] hostnameBytes = (byte[]) serviceInfo.getAttributes().get("hostname");
                        // Missing hostname and instance attributes become empty strings, and a
                        // missing kind becomes "board".
                        String hostname = hostnameBytes != null ? new String(hostnameBytes, Charsets.UTF_8) : "";
                        byte[] kindBytes = (byte[]) serviceInfo.getAttributes().get("kind");
                        String deviceKind = kindBytes != null ? new String(kindBytes, Charsets.UTF_8) : "board";
                        byte[] instanceBytes = (byte[]) serviceInfo.getAttributes().get("instance");
                        String instanceId = instanceBytes != null ? new String(instanceBytes, Charsets.UTF_8) : "";
                        // The service name goes through truncate with a limit of 96 before it is
                        // stored.
                        services.put(endpoint, MapUtils.mapOf(new KeyValue("name", StringSplitter.truncate(serviceName, 96)),
                                new KeyValue("endpoint", endpoint), new KeyValue("address", hostAddress),
                                new KeyValue("hostname", hostname), new KeyValue("kind", deviceKind),
                                new KeyValue("instance_id", instanceId)));
                    }
                }
                // Cleared whether or not the service qualified, so a rejected service does not
                // stall the rest of the queue.
                discoverySession.resolving = false;
                discoverySession.resolveNext(generation);
            }
            break;
        }
        }
    }
}
