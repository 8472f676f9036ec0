/*
 * A holder for one marker object that is meant to be compared by identity.
 */
package unnamed;

public final class Sentinels {
    // Stored in a loop's queue once it is closed.
    public static final Object closedQueue = new Object();
}
