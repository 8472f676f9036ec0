/*
 * Wraps a byte array so it can serve as a value that is compared and hashed by content.
 */
package unnamed;

import java.util.Arrays;

/**
 * An immutable run of bytes, compared by content.
 */
public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);
    public final byte[] bytes;

    public ByteString(byte[] bytes) {
        // The array is kept as given, not copied. It must not change afterwards, or its equality
        // and hash change while it sits in hashed collections.
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteString && Arrays.equals(bytes, ((ByteString) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
