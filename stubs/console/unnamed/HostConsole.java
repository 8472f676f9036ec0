// Host console: stands in for the UI side and for the user. It starts MainActivity under Robolectric,
// reads one command a line from stdin and prints one line for each answer, event and call from Java.
package unnamed;

import android.os.Looper;

import ir.prisario.pakar.pakarcontroller.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostConsole {
    /** Device and system stand-in commands; each answers true when it took the command. */
    public interface Commands {
        boolean run(HostConsole console, String[] words) throws Exception;
    }

    public static final String PREFIX = "ir.prisario.pakar/";
    public final List<Commands> extensions = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.messenger.listener = new BinaryMessenger.Listener() {
            @Override
            public void onEvent(String channel, Object event) {
                print("event " + shortName(channel) + " " + toJson(event));
            }

            @Override
            public void onInvoke(String channel, String method, Object arguments) {
                print("invoke " + shortName(channel) + " " + method + " " + toJson(arguments));
            }
        };
        activity.messenger.listenAll();
        // Device and system stand-ins, one line each:
        extensions.add(new PickerConsole());
        extensions.add(new BleConsole());
        extensions.add(new UsbConsole());
        extensions.add(new NsdConsole());
        print("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (Exception e) {
                print("failed " + e);
            }
            settle();
        }
    }

    public void command(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "call": {
                String[] parts = line.split("\\s+", 4);
                String channel = parts[1];
                String method = parts[2];
                Object args = parts.length > 3 ? parseJson(parts[3]) : null;
                activity.messenger.send(PREFIX + channel, method, args, replyPrinter(channel, method));
                return;
            }
            case "wait":
                passTime(Long.parseLong(words[1]));
                return;
            case "pause":
                controller.pause();
                return;
            case "resume":
                controller.resume();
                return;
            case "destroy":
                controller.destroy();
                return;
            default:
                for (Commands commands : extensions) {
                    if (commands.run(this, words)) return;
                }
                print("unknown command " + words[0]);
        }
    }

    public MethodResult replyPrinter(String channel, String method) {
        String head = "reply " + channel + " " + method + " ";
        return new MethodResult() {
            @Override
            public void success(Object result) {
                print(head + "success " + toJson(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                print(head + "error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                print(head + "notImplemented");
            }
        };
    }

    /** Runs what is due on the main looper and gives background threads a moment to answer. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms pass on the main looper and SystemClock, in steps, with real time for background threads. */
    public void passTime(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            ShadowLooper.idleMainLooper(Math.min(10, ms - done), TimeUnit.MILLISECONDS);
            Thread.sleep(1);
        }
        settle();
    }

    public static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static String shortName(String channel) {
        return channel.startsWith(PREFIX) ? channel.substring(PREFIX.length()) : channel;
    }

    /** JSON as the console prints it; byte[] prints as "hex:..". */
    public static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return out.toString();
    }

    static void writeJson(Object value, StringBuilder out) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            // Numbers are appended with toString, so a Double NaN or infinity prints as NaN or
            // Infinity, which JSON has no form for.
            out.append(value);
        } else if (value instanceof byte[]) {
            writeJson("hex:" + ImmutableLists.joinToString((byte[]) value, "", new HexFormatter(0), 30), out);
        } else if (value instanceof Map) {
            out.append('{');
            String gap = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(gap);
                writeJson(String.valueOf(entry.getKey()), out);
                out.append(':');
                writeJson(entry.getValue(), out);
                gap = ",";
            }
            out.append('}');
        } else if (value instanceof Iterable || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) items.add(item);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
            }
            out.append('[');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) out.append(',');
                writeJson(items.get(i), out);
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c == '\n') out.append("\\n");
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }

    /** Numbers become Integer when they fit, else Long (or Double); "hex:0a0b" becomes byte[]. */
    public static Object parseJson(String text) {
        int[] at = {0};
        Object value = parseValue(text, at);
        skipSpace(text, at);
        if (at[0] != text.length()) throw new IllegalArgumentException("Trailing JSON at " + at[0]);
        return value;
    }

    static void skipSpace(String text, int[] at) {
        while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) at[0]++;
    }

    static Object parseValue(String text, int[] at) {
        skipSpace(text, at);
        char c = text.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            at[0]++;
            skipSpace(text, at);
            if (text.charAt(at[0]) == '}') {
                at[0]++;
                return map;
            }
            while (true) {
                String key = (String) parseValue(text, at);
                skipSpace(text, at);
                expect(text, at, ':');
                map.put(key, parseValue(text, at));
                skipSpace(text, at);
                // Unlike JSON, any character other than } after a member is taken as the separator
                // without checking that it is a comma. The array loop below does the same with ].
                if (text.charAt(at[0]++) == '}') return map;
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            at[0]++;
            skipSpace(text, at);
            if (text.charAt(at[0]) == ']') {
                at[0]++;
                return list;
            }
            while (true) {
                list.add(parseValue(text, at));
                skipSpace(text, at);
                if (text.charAt(at[0]++) == ']') return list;
            }
        }
        if (c == '"') {
            StringBuilder s = new StringBuilder();
            at[0]++;
            for (char ch; (ch = text.charAt(at[0]++)) != '"'; ) {
                if (ch == '\\') {
                    ch = text.charAt(at[0]++);
                    // Only n, t and u escapes are translated. A backslash before any other letter,
                    // such as r, b or f, keeps the bare letter rather than the control character
                    // JSON means by it.
                    if (ch == 'n') ch = '\n';
                    else if (ch == 't') ch = '\t';
                    else if (ch == 'u') {
                        ch = (char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16);
                        at[0] += 4;
                    }
                }
                s.append(ch);
            }
            String string = s.toString();
            if (!string.startsWith("hex:")) return string;
            byte[] bytes = new byte[(string.length() - 4) / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(string.substring(4 + 2 * i, 6 + 2 * i), 16);
            }
            return bytes;
        }
        int start = at[0];
        while (at[0] < text.length() && "{}[],: \t".indexOf(text.charAt(at[0])) < 0) at[0]++;
        String word = text.substring(start, at[0]);
        switch (word) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                if (word.contains(".") || word.contains("e") || word.contains("E")) return Double.parseDouble(word);
                long number = Long.parseLong(word);
                return number == (int) number ? (Object) (int) number : (Object) number;
        }
    }

    static void expect(String text, int[] at, char c) {
        if (text.charAt(at[0]++) != c) throw new IllegalArgumentException("Expected " + c + " at " + (at[0] - 1));
    }
}
