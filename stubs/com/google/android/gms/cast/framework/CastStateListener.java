// Stand-in for Google Cast (Play services; see README): only what the cast plug-in calls.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
