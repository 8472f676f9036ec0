package unnamed;

/**
 * A suspend handler that always fails: every invocation rethrows the stored throwable, checked or
 * not, and ignores both arguments.
 */
public final class ThrowingResult implements SuspendHandler {
  public final Throwable failure;

  public ThrowingResult(final Throwable failure) {
    this.failure = failure;
  }

  @Override
  public final Object invoke(final Object value, final BaseContinuationImpl continuation) {
    // Rethrow preserving checked exceptions at the bytecode level.
    rethrow(this.failure);
    // Unreachable, but needed for compilation.
    throw new AssertionError();
  }

  /** Throws the given throwable without the compiler requiring it to be declared. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable t)
      throws T {
    throw (T) t;
  }
}
