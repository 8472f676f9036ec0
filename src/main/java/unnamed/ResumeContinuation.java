package unnamed;

public final class ResumeContinuation extends BaseContinuationImpl {
    public SuspendHelper L$0;
    public Object L$1;
    public boolean Z$0;
    public int label;
    public Object result;
    public final SuspendHelper this$0;

    public ResumeContinuation(SuspendHelper suspendHelper, BaseContinuationImpl continuation) {
        super(continuation);
        this.this$0 = suspendHelper;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a resumption, so resumeWith continues from the saved label
        // instead of starting over.
        this.label |= Integer.MIN_VALUE;
        return SuspendHelper.resumeWith(this.this$0, false, this);
    }
}
