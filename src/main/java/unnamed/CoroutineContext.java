/*
 * Contexts are persistent: plus and minusKey return new or unchanged contexts instead of mutating.
 */
package unnamed;

/**
 * A set of elements, each under its own key.
 */
public interface CoroutineContext {
    Object fold(Object initial, Operation operation);

    CoroutineContext plus(CoroutineContext context);

    CoroutineContext minusKey(Key key);

    CoroutineContext get(Key key);
}
