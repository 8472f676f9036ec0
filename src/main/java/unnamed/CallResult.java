package unnamed;

/**
 * An opaque call result.
 */
public final class CallResult {
}
