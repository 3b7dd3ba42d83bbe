package app.cast.request;

import E8.l_2;
import E8.p_2;

/** Channel that accepts register and select requests together with their callbacks. */
public interface RequestChannel {
    /** Enqueues a select request. */
    void enqueue(SelectRequest request, p_2 callback);

    /** Enqueues a register request. */
    void dispatch(RegisterRequest request, l_2 callback);
}
