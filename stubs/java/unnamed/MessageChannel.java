// Stands in for the Flutter embedding's MethodChannel (kind 1) and EventChannel (kind 0).
package unnamed;

public final class MessageChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final int kind;
    public MethodCallHandler methodHandler;
    public EventStreamHandler streamHandler;

    public MessageChannel(BinaryMessenger messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.kind = kind;
        messenger.channels.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        methodHandler = handler;
    }

    public void setStreamHandler(EventStreamHandler handler) {
        // Clearing the handler calls the old handler's onCancel here, while Flutter's EventChannel
        // only unregisters its message handler and does not call onCancel.
        if (handler == null && streamHandler != null) {
            streamHandler.onCancel();
        }
        streamHandler = handler;
    }

    /** Sends a method call from Java to the UI side. */
    public void invokeMethod(String method, Object arguments) {
        if (messenger.listener != null) {
            messenger.listener.onInvoke(name, method, arguments);
        }
    }

    /** As the real embedding does, a RuntimeException from the handler becomes an "error" reply. */
    void handle(MethodCall call, MethodResult result) {
        MethodCallHandler handler = methodHandler;
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    void listen() {
        if (streamHandler != null) {
            streamHandler.onListen(event -> {
                if (messenger.listener != null) {
                    messenger.listener.onEvent(name, event);
                }
            });
        }
    }
}
