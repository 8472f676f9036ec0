/*
 * Links data-store update scopes into a chain of coroutine-context elements so that a nested
 * update can find out whether it is running inside an update of the same store. Each element holds
 * its store and the element that encloses it. checkNotUpdating walks that chain by reference
 * comparison and throws IllegalStateException on a match. The element is keyed as
 * Status.DATA_STORE and takes part in context folding and lookup.
 */
package unnamed;

public final class ChainedDataStore implements Element {
    public final ChainedDataStore parent;
    public final SuspendHelper store;

    public ChainedDataStore(ChainedDataStore parent, SuspendHelper store) {
        this.parent = parent;
        this.store = store;
    }

    /**
     * Compares store to instance by reference, then recurses into parent until the chain ends.
     * Example: A(store s1) with parent B(store s2): checking s2 from A recurses to B and throws,
     * while checking s3 returns without error.
     */
    public final void checkNotUpdating(SuspendHelper instance) {
        if (store != instance) {
            if (parent != null) parent.checkNotUpdating(instance);
        } else {
            HandlerFactory.throwIllegalState("Calling updateData inside updateData on the same DataStore instance is not supported\nsince updates made in the parent updateData call will not be visible to the nested\nupdateData call. See https://issuetracker.google.com/issues/241760537 for details.");
        }
    }

    @Override
    public final Object fold(Object initial, Operation operation) {
        return operation.apply(initial, this);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        // Adding the empty context returns this element unchanged; any other context is folded
        // onto this one through a PlusOperation.
        return context == EmptyCoroutineContext.INSTANCE ? this : (CoroutineContext) context.fold(this, new PlusOperation(1));
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        return TextEscaper.minusKey(this, key);
    }

    @Override
    public final Key getKey() {
        return Status.DATA_STORE;
    }

    @Override
    public final CoroutineContext get(Key key) {
        return TextEscaper.get(this, key);
    }
}
