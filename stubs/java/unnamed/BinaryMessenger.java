// Stands in for the Flutter embedding's BinaryMessenger: the registry of channels that the UI side
// talks to. The UI side (the host console or a test) sends calls and listens to event channels here.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flutter's BinaryMessenger is an interface that passes encoded ByteBuffers, while this class
 * hands decoded calls straight to channels with no codec.
 */
public final class BinaryMessenger {
    /** Receives what Java sends to the UI side: events and method calls. */
    public interface Listener {
        void onEvent(String channel, Object event);

        void onInvoke(String channel, String method, Object arguments);
    }

    public final Map<String, MessageChannel> channels = new LinkedHashMap<>();
    public Listener listener;

    /** A call from the UI side; an unknown channel is answered notImplemented, as no plugin holds it. */
    public void send(String channel, String method, Object arguments, MethodResult result) {
        MessageChannel target = channels.get(channel);
        if (target == null) {
            result.notImplemented();
        } else {
            target.handle(new MethodCall(method, arguments), result);
        }
    }

    /** The UI side starts listening to every event channel that has a stream handler. */
    public void listenAll() {
        for (MessageChannel channel : channels.values()) {
            if (channel.kind == 0) {
                channel.listen();
            }
        }
    }
}
