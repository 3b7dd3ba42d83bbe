package app.cast.request;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Channel that accepts register and select requests together with their callbacks. */
public interface RequestChannel {
    /** Enqueues a select request. */
    void enqueue(SelectRequest request, Function2 callback);

    /** Enqueues a register request. */
    void dispatch(RegisterRequest request, Function1 callback);
}
