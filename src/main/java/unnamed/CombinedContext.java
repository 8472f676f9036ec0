/*
 * A persistent linked list of elements: left holds everything older and element is the newest.
 * fold visits the elements from oldest to newest, get checks the newest first, and minusKey
 * rebuilds only the part of the chain that changes.
 */
package unnamed;

/**
 * A context of two or more elements: the left context plus one element.
 */
public final class CombinedContext implements CoroutineContext {
    public final CoroutineContext left;
    public final Element element;

    public CombinedContext(CoroutineContext left, Element element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public final Object fold(Object initial, Operation operation) {
        // Folding left first applies the operation to the elements in the order they were added.
        return operation.apply(left.fold(initial, operation), element);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return context == EmptyCoroutineContext.INSTANCE ? this : (CoroutineContext) context.fold(this, new PlusOperation(1));
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        // If the newest element matches the key, dropping it leaves just left.
        if (element.get(key) != null) return left;
        CoroutineContext rest = left.minusKey(key);
        // If left did not change, this same object is returned so callers can detect that nothing
        // was removed.
        if (rest == left) return this;
        // A single survivor is returned bare rather than wrapped with an empty left.
        return rest == EmptyCoroutineContext.INSTANCE ? element : new CombinedContext(rest, element);
    }

    @Override
    public final CoroutineContext get(Key key) {
        CoroutineContext found = element.get(key);
        return found != null ? found : left.get(key);
    }
}
