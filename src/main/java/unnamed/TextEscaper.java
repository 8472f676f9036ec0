/*
 * Turns a byte string into escaped text, and answers the get and minusKey lookups for a context
 * that holds one element.
 */
package unnamed;

/**
 * Escapes bytes as quoted-string text, and holds the single-element context lookups.
 */
public final class TextEscaper {
    /**
     * C escapes for \a \b \f \n \r \t \v \\ \' \", printable ASCII as is, any other byte as three
     * octal digits (0x01 gives \001).
     */
    public static String escape(ByteString input) {
        StringBuilder out = new StringBuilder(input.bytes.length);
        for (byte b : input.bytes) {
            switch (b) {
                case 0x07: out.append("\\a"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case 0x0b: out.append("\\v"); break;
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                default:
                    // Java bytes are signed, so every byte above 0x7f is negative, fails this test
                    // and takes the octal path.
                    if (b >= 0x20 && b <= 0x7e) {
                        out.append((char) b);
                    } else {
                        // Masking the shifted byte keeps the low eight bits as three octal digits:
                        // 0xff, read as -1, prints \377.
                        out.append('\\').append((b >> 6) & 3).append((b >> 3) & 7).append(b & 7);
                    }
            }
        }
        return out.toString();
    }

    public static CoroutineContext get(Element element, Key key) {
        // Keys compare by identity; the element answers only for its own key and gives null for
        // any other.
        return element.getKey() == key ? element : null;
    }

    public static CoroutineContext minusKey(Element element, Key key) {
        // Removing its own key leaves the empty context; any other key leaves the element
        // unchanged.
        return element.getKey() == key ? EmptyCoroutineContext.INSTANCE : element;
    }
}
