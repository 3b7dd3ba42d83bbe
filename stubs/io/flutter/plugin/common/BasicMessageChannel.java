// Stand-in for the Flutter engine (not served here): only what the plug-ins call. Messages pass
// in-process as they are, so the codec only fixes the message type.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setHandler(name, handler);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
