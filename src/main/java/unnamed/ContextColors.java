package unnamed;

public final class ContextColors {
    /** Read before each context color lookup; the value is unused. */
    public static final int MARKER = 0;
}
