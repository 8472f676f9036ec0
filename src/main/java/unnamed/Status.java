/*
 * Three distinct key objects with no fields, so two keys are equal only when they are the same
 * constant.
 */
package unnamed;

/**
 * Identity keys: EXCEPTION_HANDLER keys UncaughtPreHandler and DATA_STORE keys ChainedDataStore;
 * DEFAULT is only stored.
 */
public final class Status implements Key {
    public static final Status DEFAULT = new Status();
    public static final Status EXCEPTION_HANDLER = new Status();
    public static final Status DATA_STORE = new Status();
}
