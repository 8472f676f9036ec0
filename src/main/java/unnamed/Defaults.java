/*
 * Exposes PrimaryDefault.INSTANCE and SecondaryDefault.INSTANCE as shared defaults, assigning the
 * second in a static block.
 */
package unnamed;

public abstract
class Defaults {
    public static final PrimaryDefault DEFAULT_PRIMARY = PrimaryDefault.INSTANCE;
    public static final SecondaryDefault DEFAULT_SECONDARY;

    static {
        int level = DefaultsInit.LEVEL;
        DEFAULT_SECONDARY = SecondaryDefault.INSTANCE;
    }
}
