/*
 * Drives ToneController through the tone channel and checks audio focus through Robolectric's
 * ShadowAudioManager. Play takes focus, and stop or pausing the activity gives the same request
 * back. After destroy, both the channel and the controller refuse new calls.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class ToneTest {
    final AppHarness h = new AppHarness();
    final ToneController tone = h.activity.toneController;
    final ShadowAudioManager audio = shadowOf(tone.audioManager);
    final Map<String, Object> args = new HashMap<>();

    @Test
    public void playHoldsTransientFocusUntilStopOrPause() throws Exception {
        args.put("frequency", 440);
        args.put("duration_ms", 5000);
        assertNull(h.call("tone", "play", args).value);
        // 3 is AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, and the 5000 ms tone is still
        // running, so its future is not done.
        assertEquals(3, audio.getLastAudioFocusRequest().durationHint);
        assertFalse(tone.playing.isDone());
        h.call("tone", "stop", null);
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        h.call("tone", "play", args);
        // Pausing without stop must still abandon the same focus request and clear playing to
        // null.
        h.controller.pause();
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertNull(tone.playing);
    }

    @Test
    public void callsAfterDestroyAreRefused() throws Exception {
        h.controller.pause().stop().destroy();
        assertTrue(h.call("tone", "play", args).notImplemented);
        AppHarness.Reply direct = new AppHarness.Reply();
        // Calls the controller directly, past the channel, to see its own refusal once destroyed.
        tone.onMethodCall(new MethodCall("play", args), direct);
        assertEquals("closed", direct.code);
        assertTrue(tone.executor.isShutdown());
    }
}
