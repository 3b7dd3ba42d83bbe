// Stand-in for Google Cast (Play services; see README): starts and ends the one cast session and
// tells its listeners.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;
    private boolean isConnecting;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    boolean isConnecting() {
        return isConnecting;
    }

    /**
     * sessionClass is ignored, so every listener hears of every session, unlike the Cast SDK,
     * which filters by it.
     */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.remove(listener);
    }

    /** Stand-in: the user picked the device in the route chooser; the receiver app starts on it. */
    public void startSession(CastDevice device) {
        endCurrentSession(true);
        CastSession session = new CastSession(device);
        isConnecting = true;
        castContext.castStateChanged();
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarting(session);
        isConnecting = false;
        currentSession = session;
        castContext.castStateChanged();
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(session, sessionId);
        session.receiverStarted();
    }

    /** Ends the session; with stopCasting the receiver app stops its media too. */
    public void endCurrentSession(boolean stopCasting) {
        // Listeners run at once on the caller's thread; in the Cast SDK ending is asynchronous and
        // they are called later.
        CastSession session = currentSession;
        if (session == null) return;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnding(session);
        if (stopCasting) session.getRemoteMediaClient().stop();
        currentSession = null;
        castContext.castStateChanged();
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(session, 0);
    }
}
