/*
 * Packs major, minor and patch into one BigInteger as major<<64 | minor<<32 | patch. For
 * non-negative parts, comparing these numbers orders versions by major, then minor, then patch.
 * BASELINE 0.1.0 packs to 4294967296.
 */
package unnamed;

import java.math.BigInteger;

/** A window-extension version, compared through numericValue (major, minor, patch as one number). */
public final class Version {
    /** The lowest accepted version. */
    public static final Version BASELINE = new Version(0, 1, 0);
    public final int major;
    public final int minor;
    public final int patch;
    public final LazyHolder numericValue;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.numericValue = new LazyHolder(() -> BigInteger.valueOf(major).shiftLeft(64)
                .or(BigInteger.valueOf(minor).shiftLeft(32)).or(BigInteger.valueOf(patch)));
    }
}
