// Stands in for the Flutter embedding's MethodChannel.Result: the reply to one call from the UI side.
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
