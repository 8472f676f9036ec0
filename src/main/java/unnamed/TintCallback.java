package unnamed;

/** Marker type of the tint router. No member is called through it. */
public interface TintCallback {
}
