/*
 * Builds arrays of consecutive ordinals.
 */
package unnamed;

public final class IntEnums {
    /** The ordinals 0..count-1. */
    public static int[] values(int count) {
        // For example, values(3) gives {0, 1, 2} and a count of 0 gives an empty array. A negative
        // count throws NegativeArraySizeException.
        int[] ordinals = new int[count];
        for (int i = 0; i < count; i++) ordinals[i] = i;
        return ordinals;
    }
}
