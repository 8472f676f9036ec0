package unnamed;

public interface SuspendHandler {
    Object invoke(Object value, ContinuationImpl2 continuation);
}
