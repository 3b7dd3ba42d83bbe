package app.cast.request;

import P8.d0_2;

import v8.i_2;

/**
 * Contract for completing a selection from a payload and a result value.
 */
public interface SelectionHandler {
    void attachHandle(d0_2 handle);

    boolean tryComplete(Object payload, Object result);

    i_2 getContext();

    void setResult(Object value);
}
