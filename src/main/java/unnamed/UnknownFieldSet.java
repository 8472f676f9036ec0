/*
 * Stores each unknown field as a tag and a value at the same index of two parallel arrays; both
 * arrays are kept as passed and may be longer than count.
 */
package unnamed;

/** The first count entries of tags and values are the unknown fields, in the order read. */
public final class UnknownFieldSet {
    public final int count;
    public final int[] tags;
    public final Object[] values;

    public UnknownFieldSet(int count, int[] tags, Object[] values) {
        this.count = count;
        this.tags = tags;
        this.values = values;
    }
}
