package app.cast.request;

/** Outcome of handling a request. */
public enum ResultCode {
    /**
     * Outcomes a handled request can report; reordering changes their ordinal values.
     */
    SUCCESSFUL,
    REREGISTER,
    CANCELLED,
    ALREADY_SELECTED
}
