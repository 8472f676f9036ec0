/*
 * Starts MainActivity through its lifecycle and hooks its BinaryMessenger, so every event and
 * outgoing invokeMethod is logged. It sends calls as the UI would and records each answer in a
 * Reply. Answers posted to the main looper arrive only when that looper is idled, so call idles
 * once, and Reply.await keeps idling until an answer comes or time runs out.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ir.prisario.pakar.pakarcontroller.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the program does and plays the UI side on its channels. */
public final class AppHarness implements BinaryMessenger.Listener {
    /**
     * setup() takes the activity through create, start and resume and makes it visible, so
     * foreground-only calls work from the start.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /** {channel, event} and {channel, method, arguments}, channel without its prefix. */
    public final List<Object[]> events = new ArrayList<>();
    public final List<Object[]> invokes = new ArrayList<>();

    public AppHarness() {
        // The listener is set first, so whatever listenAll forwards finds it already in place.
        activity.messenger.listener = this;
        activity.messenger.listenAll();
    }

    @Override
    public synchronized void onEvent(String channel, Object event) {
        // substring(18) strips the 18-character channel prefix that call adds, so ".../ble-events"
        // is stored as "ble-events".
        events.add(new Object[] {channel.substring(18), event});
    }

    @Override
    public synchronized void onInvoke(String channel, String method, Object arguments) {
        invokes.add(new Object[] {channel.substring(18), method, arguments});
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.messenger.send("ir.prisario.pakar/" + channel, method, arguments, reply);
        // One idle runs what is due on the main looper now; answers from other threads may still
        // be pending, which await covers.
        idle();
        return reply;
    }

    public static void idle() {
        // Runs due tasks without moving the clock, so delayed work such as timeouts needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One recorded answer; count shows how often the call was answered. */
    public static final class Reply implements MethodResult {
        /**
         * A count above 1 means the call was answered twice; value, code and message keep only the
         * latest answer.
         */
        public int count;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        @Override
        public synchronized void success(Object result) {
            value = result;
            count++;
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            count++;
        }

        @Override
        public synchronized void notImplemented() {
            notImplemented = true;
            count++;
        }

        /** Idles the main looper until background work has answered, for at most 10 s. */
        public Reply await() throws InterruptedException {
            // 1000 rounds of 10 ms give the cap; if it is reached, await returns with count still
            // 0 instead of failing.
            for (int i = 0; i < 1000 && count == 0; i++) {
                Thread.sleep(10);
                idle();
            }
            return this;
        }
    }
}
