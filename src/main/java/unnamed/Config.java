package unnamed;

/**
 * An opaque configuration.
 */
public final class Config {
}
