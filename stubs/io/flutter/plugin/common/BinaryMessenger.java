// Stand-in for the Flutter engine (not served here): the channels of one process. The plug-ins'
// channels register their handlers here by name; Dart's side (an example or a test) calls them
// through the methods below and reads what the plug-ins sent back.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's BinaryMessenger is an interface that passes encoded ByteBuffers; here handlers run
 * at once on the caller's thread, taking the objects as they are.
 */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> callsToDart = new HashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    synchronized void sendToDart(String channel, MethodCall call) {
        callsToDart.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /** Dart's MethodChannel.invokeMethod: the reply of the handler set on the channel. */
    public MethodReply invokeMethod(String channel, String method, Object arguments) {
        MethodReply reply = new MethodReply();
        Object handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Dart's BasicMessageChannel.send: the handler's reply, or null when no handler is set. */
    @SuppressWarnings("unchecked")
    public <T> T send(String channel, T message) {
        Object handler = handlers.get(channel);
        if (handler == null) return null;
        List<T> reply = new ArrayList<>();
        ((BasicMessageChannel.MessageHandler<T>) handler).onMessage(message, reply::add);
        return reply.isEmpty() ? null : reply.get(0);
    }

    /** Dart's receiveBroadcastStream().listen: what the stream handler sends from now on. */
    public EventStream listen(String channel) {
        EventStream stream = new EventStream();
        Object handler = handlers.get(channel);
        // onListen always gets null arguments here, so no listen arguments reach the handler.
        if (handler != null) ((EventChannel.StreamHandler) handler).onListen(null, stream);
        return stream;
    }

    /** Method calls that the plug-ins sent to Dart on the channel, in order. */
    public synchronized List<MethodCall> callsToDart(String channel) {
        return new ArrayList<>(callsToDart.getOrDefault(channel, new ArrayList<>()));
    }

    /** The answer to a method call: a value, an error or notImplemented. */
    public static final class MethodReply implements MethodChannel.Result {
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean isNotImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void notImplemented() {
            isNotImplemented = true;
        }

        @Override
        public String toString() {
            return isNotImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }

    /** Dart's end of an event stream: the events in arrival order, errors as maps, and its end. */
    public static final class EventStream implements EventChannel.EventSink {
        public final List<Object> events = new CopyOnWriteArrayList<>();
        public volatile boolean isEnded;

        @Override
        public void success(Object event) {
            events.add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            Map<String, Object> error = new HashMap<>();
            error.put("code", errorCode);
            error.put("message", errorMessage);
            events.add(error);
        }

        @Override
        public void endOfStream() {
            isEnded = true;
        }
    }
}
