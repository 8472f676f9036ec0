package unnamed;

/**
 * Walks an IntProgression. The caller steps it by hand: next is the value to take, and hasNext
 * is cleared once finalElement has been taken.
 */
public final class IntProgressionIterator {
    public final int step;
    public final int finalElement;
    public boolean hasNext;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = hasNext ? first : last;
    }
}
