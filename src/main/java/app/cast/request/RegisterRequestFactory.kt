/*
 * Each create gives a new request. Its payload is the request itself, and register completes the
 * handler with that payload.
 */
package app.cast.request

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Makes the register request of a timeout of [value] milliseconds, in the form of a coroutine
 * select clause: its success callback registers the clause with a [SelectionHandler], which is
 * completed with the request's payload once the time has passed (at once when it is not positive);
 * the wait runs in the handler's context and the attached handle cancels it.
 */
class RegisterRequestFactory(private val value: Long) {
    fun create(): RegisterRequest = TimeoutRequest(value)

    private class TimeoutRequest(private val timeMillis: Long) : RegisterRequest {
        override fun getPayload(): Any = this

        // The payload must be non-null and the handler a SelectionHandler, otherwise this callback
        // throws.
        override fun getSuccessCallback(): Function3<Any?, Any?, Any?, Unit> = { payload, handler, _ ->
            register(payload!!, handler as SelectionHandler)
        }

        /** The selection's result is Unit, whatever the handler completed it with. */
        override fun getErrorCallback(): Function3<Any?, Any?, Any?, Any?> = { _, _, _ -> Unit }

        /** Nothing to undo when the selection is cancelled: the handle cancels the wait. */
        override fun getCancelCallback(): Function3<Any?, Any?, Any?, Any?>? = null

        private fun register(payload: Any, handler: SelectionHandler) {
            // A zero or negative timeout completes through setResult at once and attaches no
            // handle, since there is no wait to cancel.
            if (timeMillis <= 0) {
                handler.setResult(Unit)
                return
            }
            // With 300, the coroutine sleeps 300 ms in the handler's context and then offers Unit
            // through tryComplete, whose Boolean reply is ignored.
            val wait = CoroutineScope(handler.context).launch {
                delay(timeMillis)
                handler.tryComplete(payload, Unit)
            }
            handler.attachHandle(DisposableHandle { wait.cancel() })
        }
    }
}
