/*
 * Starts the app once through AppHarness and checks that each platform channel answers from its
 * own handler: an idle update status, an empty USB device list, one null-coded reply for each stop
 * call, and errors or notImplemented from the documents channel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startServesEveryChannel() throws Exception {
        AppHarness h = new AppHarness();
        // The status is read only after await(), so the check holds whether that reply comes at
        // once or later.
        assertEquals("idle", ((Map<?, ?>) h.call("app-updates", "status", null).await().value).get("state"));
        assertEquals(Collections.emptyList(), h.call("usb", "devices", null).value);
        // A success(null) shows that the channel's own handler answered: no handler means notImplemented.
        for (String[] call : new String[][] {{"ble", "disconnect"}, {"tone", "stop"}, {"discovery", "stop"},
                {"app-update-discovery", "stopAdvertising"}}) {
            AppHarness.Reply reply = h.call(call[0], call[1], null);
            assertEquals(call[0], 1, reply.count);
            assertNull(call[0], reply.code);
        }
        // A write on a handle the documents channel does not know fails with its own error code.
        assertEquals("document_failed", h.call("documents", "write", Collections.singletonMap("handle", "x")).code);
        assertEquals(true, h.call("documents", "unknown", null).notImplemented);
    }
}
