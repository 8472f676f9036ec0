package unnamed;

/** The tracker type WindowInfoTrackerFactory hands out. */
public interface WindowInfoTracker {
}
