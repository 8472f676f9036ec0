/*
 * Formats one byte as exactly two lowercase hex digits.
 */
package unnamed;

/**
 * Formats a byte as two lowercase hex digits. Kind 0 serves file digests and kind 1 signer digests;
 * both format alike.
 */
public final class HexFormatter {
    public final int kind;

    public HexFormatter(int kind) {
        this.kind = kind;
    }

    public final String invoke(byte value) {
        // The formatter treats the byte as unsigned, so (byte) -1 gives ff and 10 gives 0a.
        return String.format("%02x", value);
    }
}
