package unnamed;

/** The host activity's lifecycle, as handed to the result router. Nothing is called on it. */
public interface ActivityLifecycle {
}
