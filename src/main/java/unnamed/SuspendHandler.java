package unnamed;

/**
 * A callback that takes a value and the continuation it may suspend on.
 */
public interface SuspendHandler {
    Object invoke(Object value, BaseContinuationImpl continuation);
}
