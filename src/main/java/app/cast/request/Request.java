package app.cast.request;

import E8.q_2;

/**
 * A request carries a payload plus separate callbacks for success, error and cancellation.
 */
public interface Request {
    q_2 getSuccessCallback();

    Object getPayload();

    q_2 getErrorCallback();

    q_2 getCancelCallback();
}
