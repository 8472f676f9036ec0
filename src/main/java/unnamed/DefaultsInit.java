/*
 * A single public int constant, and the class has no other members.
 */
package unnamed;

public final class DefaultsInit {
    // Read only so this class initialises first; the value itself is unused.
    public static final int LEVEL = 0;
}
