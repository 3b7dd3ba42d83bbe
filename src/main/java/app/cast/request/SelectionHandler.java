/*
 * Exposes a coroutine context and accepts a DisposableHandle. It also offers a boolean tryComplete
 * for a payload and a result, plus setResult.
 */
package app.cast.request;

import kotlinx.coroutines.DisposableHandle;

import kotlin.coroutines.CoroutineContext;

public interface SelectionHandler {
    void attachHandle(DisposableHandle handle);

    boolean tryComplete(Object payload, Object result);

    CoroutineContext getContext();

    void setResult(Object value);
}
