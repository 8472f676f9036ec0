package unnamed;

/**
 * Reads a bounded long setting from the JVM system properties.
 */
public final class SystemProps {
    /**
     * An unset property gives def; a set one must parse as a long within min..max.
     */
    public static long readLongProperty(String name, long def, long min, long max) {
        String text = System.getProperty(name);
        if (text == null) return def;
        // Non-numeric text throws NumberFormatException; a value out of range throws
        // IllegalStateException naming the property and the bounds.
        long value = Long.parseLong(text);
        if (value < min || value > max) {
            throw new IllegalStateException("System property '" + name + "' should be in range " + min + ".." + max + ", but is '" + value + "'");
        }
        return value;
    }
}
