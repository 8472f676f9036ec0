package unnamed;

/** A window-info provider. Nothing is called on it. */
public interface ContextProbe {
}
