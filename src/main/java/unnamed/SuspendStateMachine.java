/*
 * Continuation frame for SuspendHelper.execute. On resume it stores the result, sets label's sign
 * bit as the resume marker, and passes itself back to execute.
 */
package unnamed;

public final class SuspendStateMachine extends BaseContinuationImpl {
    public SuspendHelper delegate;

    public Object cachedState;
    public Object result;

    public int label;

    public final SuspendHelper owner;

    public SuspendStateMachine(SuspendHelper owner, SuspendContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return SuspendHelper.execute(this.owner, this);
    }
}
