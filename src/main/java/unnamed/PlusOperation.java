/*
 * Folds one element into a context. The accumulated context first loses any element with the same
 * key, then the element is added, or stands alone when nothing else is left.
 */
package unnamed;

/**
 * Kind 1: the plus step, which adds an element after dropping any element of the same key.
 */
public final class PlusOperation implements Operation {
    public final int kind;

    public PlusOperation(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object accumulated, Element element) {
        CoroutineContext rest = ((CoroutineContext) accumulated).minusKey(element.getKey());
        return rest == EmptyCoroutineContext.INSTANCE ? element : new CombinedContext(rest, element);
    }
}
