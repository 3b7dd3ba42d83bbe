/*
 * Pairs a payload with three callbacks, each taking three arguments, for success, error and
 * cancellation.
 */
package app.cast.request;

import kotlin.jvm.functions.Function3;

public interface Request {
    Function3 getSuccessCallback();

    Object getPayload();

    Function3 getErrorCallback();

    Function3 getCancelCallback();
}
