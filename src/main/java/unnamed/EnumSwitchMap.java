/*
 * Builds a table once, when the class loads, that maps an enum ordinal to a switch case number.
 * Any ordinal left unassigned keeps 0, which matches no case.
 */
package unnamed;

public abstract class EnumSwitchMap {
    // Maps the ordinals of a nine-entry enum to switch case numbers.
    public static final int[] MAPPING;

    static {
        int[] mapping = new int[IntEnums.values(9).length];
        try {
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            // The case numbers do not follow ordinal order: ordinal 6 maps to case 3, and ordinals
            // 2 through 5 then map to cases 4 through 7.
            mapping[6] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[2] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[3] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[4] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[5] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[7] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[8] = 9;
        } catch (NoSuchFieldError e) {}
        MAPPING = mapping;
    }
}
