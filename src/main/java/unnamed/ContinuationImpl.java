package unnamed;

public final class ContinuationImpl extends BaseContinuationImpl {
  public Object result;
  public int state;
  public Throwable exception;

  @Override
  public final Object invokeSuspend(final Object p0) {
    // The resumed value is stored before the call is re-entered with this continuation.
    this.result = p0;
    // Sign bit flags that the call is being resumed.
    this.state |= Integer.MIN_VALUE;
    return SuspendHelper.call(null, null, null, this);
  }

  public ContinuationImpl(final Continuation contination) {
    super(contination);
  }
}
