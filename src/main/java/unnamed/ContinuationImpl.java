package unnamed;

public final class ContinuationImpl extends BaseContinuationImpl {
  public Object result;
  public int state;
  public Throwable exception;

  @Override
  public final Object invokeSuspend(final Object result) {
    // The resumed value is stored before the call is re-entered with this continuation.
    this.result = result;
    // Sign bit flags that the call is being resumed.
    this.state |= Integer.MIN_VALUE;
    return SuspendHelper.call(null, null, null, this);
  }

  public ContinuationImpl(final Continuation completion) {
    super(completion);
  }
}
