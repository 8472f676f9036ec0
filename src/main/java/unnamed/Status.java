package unnamed;

/**
 * Identity keys: h keys UncaughtPreHandler and n keys ChainedDataStore; DEFAULT is only stored.
 */
public final class Status implements Key {
    public static final Status DEFAULT = new Status();
    public static final Status h = new Status();
    public static final Status n = new Status();
}
