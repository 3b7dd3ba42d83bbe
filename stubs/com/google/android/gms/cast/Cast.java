// Stand-in for Google Cast (Play services; see README): only what the cast plug-in calls.
package com.google.android.gms.cast;

public final class Cast {
    /** Messages from the receiver on a custom namespace. */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
