package app.cast.request;

import kotlin.jvm.functions.Function1;

public abstract class RequestSender {
    /**
     * Dispatches a register request for the given value onto the {@link RequestChannel}.
     */
    public static final void register(RequestChannel channel, long value, Function1 callback) {
        // Builds the register request from the value, then dispatches it with the callback.
        channel.dispatch(new RegisterRequestFactory(value).create(), callback);
    }
}
