/*
 * Exercises network service discovery through Robolectric's shadow NsdManager.
 * "app-update-discovery" scans for and advertises update peers, and "discovery" scans for boards.
 * The helpers play the network side by calling the registered discovery and resolve listeners
 * directly, then idle the main looper so that posted work runs. Each scan collects its results and
 * delivers them as one list of maps when it is stopped. The tests check TXT filtering, endpoint
 * formatting, resolves queued one at a time, caps on waiting and found services, callbacks from an
 * earlier scan, and release of the Wi-Fi multicast lock shared with advertising.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class NsdDiscoveryTest {
    /**
     * Service types for update peers and for boards, and the channel name used for update
     * discovery.
     */
    static final String PEERS = "_pakar-update._tcp.", BOARDS = "_pakarcontroller._tcp.", UP = "app-update-discovery";
    /**
     * Key/value pairs in the order resolve reads them; a peer carrying this product, kind and
     * instance is the one that is kept.
     */
    static final String[] PEER_TXT = {"product", "pakarcontroller-mobile", "kind", "android-app", "instance", "i1"};
    final AppHarness h = new AppHarness();
    final ShadowNsdManager nsd = shadowOf((NsdManager) h.activity.getSystemService("servicediscovery"));
    final InetAddress v4 = InetAddress.getLoopbackAddress();

    NsdServiceInfo find(String type, String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        // Notifies every discovery listener registered for the type, so a listener kept from an
        // earlier scan hears the find too.
        for (NsdManager.DiscoveryListener l : nsd.getDiscoveryListeners(type)) l.onServiceFound(info);
        AppHarness.idle();
        return info;
    }

    /** The newest resolve of found answers; a null host answers as a failed resolve. */
    void resolve(NsdServiceInfo found, String type, InetAddress host, int port, String... txt) {
        List<NsdManager.ResolveListener> ls = nsd.getResolveListeners(found);
        NsdServiceInfo r = new NsdServiceInfo();
        r.setServiceName(found.getServiceName());
        r.setServiceType(type);
        r.setPort(port);
        // txt is read in pairs, key then value.
        for (int i = 0; i < txt.length; i += 2) r.setAttribute(txt[i], txt[i + 1]);
        // Only the newest resolve listener for this service is answered, so an older resolve of
        // the same service stays unanswered; a failure is reported with error code 0.
        if (host == null) ls.get(ls.size() - 1).onResolveFailed(r, 0);
        else {
            r.setHost(host);
            ls.get(ls.size() - 1).onServiceResolved(r);
        }
        AppHarness.idle();
    }

    void peer(String name, InetAddress host, int port, String... txt) {
        resolve(find(PEERS, name), PEERS, host, port, txt);
    }

    List<String> endpoints(Object list) {
        List<String> out = new ArrayList<>();
        for (Object m : (List<?>) list) out.add((String) ((Map<?, ?>) m).get("endpoint"));
        return out;
    }

    @Test
    public void discoversUpdatePeersHoldingTheMulticastLock() throws Exception {
        AppHarness.Reply r = h.call(UP, "discover", null);
        WifiManager.MulticastLock lock = h.activity.packageAdvertiser.multicastLock;
        assertTrue(lock.isHeld());
        peer("Phone", v4, 8080, PEER_TXT);
        // Peers are not reported as they arrive; count stays 0 until stopDiscovery delivers the
        // whole list.
        assertEquals(0, r.count);
        assertNull(h.call(UP, "stopDiscovery", null).value);
        assertEquals(List.of(Map.of("name", "Phone", "endpoint", "http://127.0.0.1:8080", "address", "127.0.0.1",
                "instance_id", "i1")), r.value);
        assertFalse(lock.isHeld());
    }

    @Test
    public void peerFiltersBracketsAndReplacesByEndpoint() throws Exception {
        AppHarness.Reply r = h.call(UP, "discover", null);
        byte[] one = new byte[16];
        one[15] = 1;
        peer("a", v4, 1, "product", "other", "kind", "android-app");
        peer("b", v4, 2, "product", "pakarcontroller-mobile", "kind", "ios-app");
        peer("c", v4, 3, "product", "pakarcontroller-mobile", "kind", "android-app", "instance", "a\tb");
        peer("d", Inet6Address.getByAddress(null, one, 1), 4, PEER_TXT);
        peer("e", null, 5, PEER_TXT);
        peer("f", v4, 0, PEER_TXT);
        peer("g", InetAddress.getByAddress(one), 6, PEER_TXT);
        peer("h", v4, 7, "product", "pakarcontroller-mobile", "kind", "android-app", "instance", "x");
        peer("h2", v4, 7, PEER_TXT);
        h.call(UP, "stopDiscovery", null);
        // An IPv6 host is written in brackets in its full, uncompressed form.
        assertEquals(List.of("http://[0:0:0:0:0:0:0:1]:6", "http://127.0.0.1:7"), endpoints(r.value));
        assertEquals("h2", ((Map<?, ?>) ((List<?>) r.value).get(1)).get("name"));
    }

    @Test
    public void advertisesThisAppAndKeepsTheLockUntilStopped() throws Exception {
        AppHarness.Reply r = h.call(UP, "advertise", MapUtils.mapOf(new KeyValue("name", "Pakar"),
                new KeyValue("port", 8443), new KeyValue("instance", "i9")));
        // advertise answers at once with the name and port; the instance goes only into the TXT
        // record.
        assertEquals(Map.of("name", "Pakar", "port", 8443), r.value);
        NsdUpdateDiscovery d = h.activity.packageAdvertiser;
        NsdRegistration reg = d.registrationListener;
        Map<String, byte[]> txt = nsd.getRegisteredServiceInfo(reg).getAttributes();
        assertEquals("pakarcontroller-mobile", new String(txt.get("product")));
        assertEquals("android-app", new String(txt.get("kind")));
        assertEquals("i9", new String(txt.get("instance")));
        WifiManager.MulticastLock lock = d.multicastLock;
        // Discovery and advertising share one multicast lock, so stopping the scan leaves it held;
        // only stopAdvertising releases it.
        h.call(UP, "discover", null);
        h.call(UP, "stopDiscovery", null);
        assertTrue(lock.isHeld());
        assertNull(h.call(UP, "stopAdvertising", null).value);
        assertNull(nsd.getRegisteredServiceInfo(reg));
        assertFalse(lock.isHeld());
    }

    @Test
    public void discoversBoards() throws Exception {
        AppHarness.Reply r = h.call("discovery", "discover", null);
        // Board is kept with its TXT fields. Bare, resolved with a type that has a leading dot and
        // no TXT entries, is dropped. Quirk, with the same type but an app_id entry, is kept.
        // Zone, with a scoped IPv6 address, is dropped.
        resolve(find(BOARDS, "Board"), BOARDS, v4, 80, "hostname", "pakar.local", "kind", "relay", "instance", "b1");
        resolve(find(BOARDS, "Bare"), "._pakarcontroller._tcp", v4, 81);
        resolve(find(BOARDS, "Quirk"), "._pakarcontroller._tcp", v4, 82, "app_id", "atomicdeploy.pakarcontroller");
        resolve(find(BOARDS, "Zone"), BOARDS, Inet6Address.getByAddress(null, new byte[16], 1), 83);
        assertNull(h.call("discovery", "stop", null).value);
        List<?> boards = (List<?>) r.value;
        assertEquals(List.of("http://127.0.0.1:80", "http://127.0.0.1:82"), endpoints(boards));
        assertEquals(Map.of("name", "Board", "endpoint", "http://127.0.0.1:80", "address", "127.0.0.1",
                "hostname", "pakar.local", "kind", "relay", "instance_id", "b1"), boards.get(0));
        // A kept board with no kind TXT entry reports the kind "board".
        assertEquals("board", ((Map<?, ?>) boards.get(1)).get("kind"));
    }

    void caps(String channel, String stop, String type, String... txt) throws Exception {
        AppHarness.Reply r = h.call(channel, "discover", null);
        List<NsdServiceInfo> found = new ArrayList<>();
        for (int i = 0; i < 70; i++) found.add(find(type, "q" + i));
        // Resolves run one at a time: a service gets a listener only after the one before it has
        // resolved. After 70 finds with nothing yet resolved, only 65 services were kept waiting.
        // The loop ends at the first one never started, and the list holds 65.
        for (int i = 0; i < 70 && nsd.getResolveListeners(found.get(i)) != null; i++) {
            resolve(found.get(i), type, v4, 1000 + i, txt);
        }
        h.call(channel, stop, null);
        assertEquals(65, ((List<?>) r.value).size());
        r = h.call(channel, "discover", null);
        // Resolving each service right after it is found keeps the queue short, so the found cap
        // applies instead: after 128 results, services 128 and 129 are never resolved.
        for (int i = 0; i < 130; i++) {
            NsdServiceInfo info = find(type, "f" + i);
            if (i < 128) resolve(info, type, v4, 2000 + i, txt);
            else assertNull(nsd.getResolveListeners(info));
        }
        h.call(channel, stop, null);
        assertEquals(128, ((List<?>) r.value).size());
    }

    @Test
    public void capsPendingAndFound() throws Exception {
        caps(UP, "stopDiscovery", PEERS, PEER_TXT);
        caps("discovery", "stop", BOARDS);
    }

    @Test
    public void staleGenerationsAreDropped() throws Exception {
        AppHarness.Reply first = h.call(UP, "discover", null);
        // Keeps the first scan's listener so its callbacks can be replayed after a new scan has
        // started.
        NsdManager.DiscoveryListener oldScan = nsd.getDiscoveryListeners(PEERS).get(0);
        NsdServiceInfo a = find(PEERS, "a");
        h.call(UP, "stopDiscovery", null);
        // A service that was found but never resolved adds nothing to the list.
        assertEquals(List.of(), first.value);
        AppHarness.Reply r = h.call(UP, "discover", null);
        NsdServiceInfo b = find(PEERS, "b");
        oldScan.onStartDiscoveryFailed(PEERS, 1);
        oldScan.onServiceFound(a);
        resolve(a, PEERS, v4, 1, PEER_TXT);
        NsdServiceInfo c = find(PEERS, "c");
        assertNull(nsd.getResolveListeners(c));
        resolve(b, PEERS, v4, 2, PEER_TXT);
        resolve(c, PEERS, v4, 3, PEER_TXT);
        h.call(UP, "stopDiscovery", null);
        assertEquals(List.of("http://127.0.0.1:2", "http://127.0.0.1:3"), endpoints(r.value));
    }

    @Test
    public void failedScanAndDestroyReleaseTheLock() throws Exception {
        AppHarness.Reply r = h.call(UP, "discover", null);
        WifiManager.MulticastLock lock = h.activity.packageAdvertiser.multicastLock;
        nsd.getDiscoveryListeners(PEERS).get(0).onStartDiscoveryFailed(PEERS, 3);
        AppHarness.idle();
        // A failed scan start answers the call with discovery_failed and the platform's error code
        // in the message, and releases the lock.
        assertEquals("discovery_failed DNS-SD scan failed (3)", r.code + " " + r.message);
        assertFalse(lock.isHeld());
        r = h.call(UP, "discover", null);
        AppHarness.Reply boards = h.call("discovery", "discover", null);
        lock = h.activity.packageAdvertiser.multicastLock;
        // destroy without pause or stop still answers both waiting scans, each with its own closed
        // message, and releases the lock.
        h.controller.destroy();
        assertEquals("Package discovery closed", r.message);
        assertEquals("Discovery closed", boards.message);
        assertFalse(lock.isHeld());
    }
}
