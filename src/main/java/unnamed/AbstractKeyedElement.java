/*
 * Base for a context element that is also its own one-entry context: fold applies the operation
 * once to this element, plus folds another context's elements onto it, and lookup and removal by
 * key are handed to TextEscaper.
 */
package unnamed;

/**
 * An element under a key given at construction.
 */
public abstract class AbstractKeyedElement implements Element {
    public final Key key;

    public AbstractKeyedElement(Key key) {
        this.key = key;
    }

    @Override
    public final Key getKey() {
        return key;
    }

    @Override
    public final Object fold(Object initial, Operation operation) {
        return operation.apply(initial, this);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        // An empty context adds nothing, so this same element is returned unchanged.
        return context == EmptyCoroutineContext.INSTANCE ? this : (CoroutineContext) context.fold(this, new PlusOperation(1));
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        return TextEscaper.minusKey(this, key);
    }

    @Override
    public final CoroutineContext get(Key key) {
        return TextEscaper.get(this, key);
    }
}
