package unnamed;

/** The source of window-layout info a tracker is built around. Nothing is called on it. */
public interface WindowBackend {
}
