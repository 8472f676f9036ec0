/*
 * Small string helpers: a character test, a prefix cut and a split on any of several delimiter
 * characters.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StringSplitter {
    public static boolean containsChar(String text, char c) {
        return text.indexOf(c) >= 0;
    }

    /** The first n characters, or the whole text when it is shorter. */
    public static String truncate(String text, int n) {
        return text.substring(0, Math.min(n, text.length()));
    }

    /** Splits at every delimiter and keeps empty parts. */
    public static List<String> split(CharSequence text, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // At each character that matches a delimiter, the text since the last cut becomes a part:
        // "a,,b" split on ',' gives "a", "" and "b".
        for (int i = 0; i < text.length(); i++) {
            for (char delimiter : delimiters) {
                if (text.charAt(i) == delimiter) {
                    parts.add(text.subSequence(start, i).toString());
                    start = i + 1;
                    break;
                }
            }
        }
        // The tail after the last cut is always added, so n delimiters give n+1 parts, and an
        // empty text gives one empty part.
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }
}
