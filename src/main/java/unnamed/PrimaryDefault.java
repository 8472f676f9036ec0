/*
 * Holds no state; its single INSTANCE is all the class provides.
 */
package unnamed;

public final class PrimaryDefault {
    public static final PrimaryDefault INSTANCE = new PrimaryDefault();
}
