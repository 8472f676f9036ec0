// Stands in for services on the local network: nsd-service makes one appear and resolve, nsd-fail fails a scan.
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.List;

import org.robolectric.shadows.ShadowNsdManager;

/**
 * nsd-service <type> <name> <host> <port> [key=value ...]: every scan of the type finds the service,
 * and the resolves that finding starts answer with the host, port and TXT attributes.
 * nsd-fail <type> <code>: every scan of the type fails to start with the code.
 */
public final class NsdConsole implements HostConsole.Commands {
    @Override
    public boolean run(HostConsole console, String[] words) throws Exception {
        if (!words[0].equals("nsd-service") && !words[0].equals("nsd-fail")) {
            return false;
        }
        ShadowNsdManager nsd = shadowOf((NsdManager) console.activity.getSystemService("servicediscovery"));
        List<NsdManager.DiscoveryListener> scans = nsd.getDiscoveryListeners(words[1]);
        if (scans == null) {
            scans = List.of();
        }
        if (words[0].equals("nsd-fail")) {
            for (NsdManager.DiscoveryListener scan : scans) {
                scan.onStartDiscoveryFailed(words[1], Integer.parseInt(words[2]));
            }
            HostConsole.print("nsd-fail " + words[1] + " scans " + scans.size());
            return true;
        }
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(words[2]);
        found.setServiceType(words[1]);
        List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(found);
        int before = resolves == null ? 0 : resolves.size();
        for (NsdManager.DiscoveryListener scan : scans) {
            scan.onServiceFound(found);
        }
        console.settle();
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(words[2]);
        resolved.setServiceType(words[1]);
        resolved.setHost(InetAddress.getByName(words[3]));
        resolved.setPort(Integer.parseInt(words[4]));
        for (int i = 5; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            resolved.setAttribute(pair[0], pair.length > 1 ? pair[1] : null);
        }
        // Only the resolves started by this finding answer; older ones of the same name stay as they are.
        resolves = nsd.getResolveListeners(found);
        if (resolves == null) {
            resolves = List.of();
        }
        for (NsdManager.ResolveListener resolve : resolves.subList(before, resolves.size())) {
            resolve.onServiceResolved(resolved);
        }
        HostConsole.print("nsd-service " + words[2] + " scans " + scans.size() + " resolved " + (resolves.size() - before));
        return true;
    }
}
