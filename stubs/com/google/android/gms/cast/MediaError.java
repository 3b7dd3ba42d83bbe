// Stand-in for Google Cast (Play services; see README): what the receiver answers to a request
// that it could not carry out.
package com.google.android.gms.cast;

public class MediaError {
    /**
     * The reason is kept, but no getter returns it, unlike the SDK's getReason.
     */
    private final String reason;

    public MediaError(String reason) {
        this.reason = reason;
    }
}
