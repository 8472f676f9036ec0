/*
 * Continuation frame that holds spilled locals and the resume result, then re-enters
 * SuspendHelper.resumeWith with itself.
 */
package unnamed;

public final class ResumeContinuation extends BaseContinuationImpl {
    public SuspendHelper firstSpill;
    public Object secondSpill;
    public boolean flagSpill;
    public int label;
    public Object result;
    public final SuspendHelper helper;

    public ResumeContinuation(SuspendHelper helper, BaseContinuationImpl continuation) {
        super(continuation);
        this.helper = helper;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit of label and keeps its lower bits, so label 1 becomes 0x80000001.
        this.label |= Integer.MIN_VALUE;
        return SuspendHelper.resumeWith(this.helper, false, this);
    }
}
