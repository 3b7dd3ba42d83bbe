package app.cast.request;

import E8.l_2;

public abstract class RequestSender {
    /**
     * Dispatches a register request for the given value onto the {@link RequestChannel}.
     */
    public static final void register(RequestChannel channel, long value, l_2 callback) {
        // Builds the register request from the value, then dispatches it with the callback.
        channel.dispatch(new RegisterRequestFactory(value).create(), callback);
    }
}
