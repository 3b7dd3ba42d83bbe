// Stand-in for Google Cast (Play services; see README): the session callbacks that the stand-in makes.
package com.google.android.gms.cast.framework;

/**
 * The Cast SDK interface also declares start-failure, resume and suspend callbacks.
 */
public interface SessionManagerListener<T> {
    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionEnding(T session);

    void onSessionEnded(T session, int error);
}
