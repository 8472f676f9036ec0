package unnamed;

/**
 * Marks a loop that supports delays.
 */
public interface DelaySupport {
}
