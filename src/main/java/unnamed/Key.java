package unnamed;

/**
 * Identifies an element in a context; compared by identity.
 */
public interface Key {
}
