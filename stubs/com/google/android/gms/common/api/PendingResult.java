// Stand-in for Google Cast (Play services; see README): the result of a request to the receiver,
// handed to its callback on the main thread once the receiver has answered.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * The Play services class is abstract, bounds R by Result and also offers await and cancel.
 */
public class PendingResult<R> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        if (result != null) deliver();
    }

    /** Called by the stand-in receiver with its answer. */
    public synchronized void complete(R result) {
        this.result = result;
        if (callback != null) deliver();
    }

    private void deliver() {
        ResultCallback<? super R> target = callback;
        R value = result;
        callback = null;
        handler.post(() -> target.onResult(value));
    }
}
