/*
 * The context with no elements. Other contexts test for it by identity against INSTANCE, so no
 * second instance should be created.
 */
package unnamed;

public final class EmptyCoroutineContext implements CoroutineContext {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public final Object fold(Object initial, Operation operation) {
        // With no elements, the operation is never applied.
        return initial;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        // Adding anything to the empty context yields that context unchanged.
        return context;
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        return this;
    }

    @Override
    public final CoroutineContext get(Key key) {
        return null;
    }
}
