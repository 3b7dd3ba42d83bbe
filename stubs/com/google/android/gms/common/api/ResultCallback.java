// Stand-in for Google Cast (Play services; see README): only what the cast plug-in calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
