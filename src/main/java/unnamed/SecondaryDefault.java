/*
 * Holds no state; its single INSTANCE is all the class provides.
 */
package unnamed;

public final class SecondaryDefault {
    public static final SecondaryDefault INSTANCE = new SecondaryDefault();
}
