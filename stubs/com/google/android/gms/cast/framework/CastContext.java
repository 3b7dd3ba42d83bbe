// Stand-in for Google Cast (Play services; see README): the Cast SDK's entry point. It keeps the
// devices found on the network and derives the cast state from them and the session.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastContext {
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager(this);
    /**
     * This is fixed to the generic Cast category, whereas the SDK builds its merged selector for
     * the app's receiver application ID.
     */
    private final MediaRouteSelector mergedSelector = new MediaRouteSelector.Builder().addControlCategory(CATEGORY_CAST).build();
    private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();
    private final List<CastDevice> devices = new ArrayList<>();
    private int reportedState = CastState.NO_DEVICES_AVAILABLE;

    /** The instance, or null before getSharedInstance(Context) made it. */
    public static CastContext getSharedInstance() {
        return instance;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        // The context is ignored here, while the SDK's CastContext uses it to read the app's
        // options provider from the manifest.
        if (instance == null) instance = new CastContext();
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }

    public int getCastState() {
        if (sessionManager.getCurrentCastSession() != null) return CastState.CONNECTED;
        if (sessionManager.isConnecting()) return CastState.CONNECTING;
        return devices.isEmpty() ? CastState.NO_DEVICES_AVAILABLE : CastState.NOT_CONNECTED;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    /** Stand-in: discovery finds a receiver device on the network. */
    public void addDevice(CastDevice device) {
        devices.add(device);
        castStateChanged();
    }

    void castStateChanged() {
        int state = getCastState();
        if (state == reportedState) return;
        reportedState = state;
        for (CastStateListener listener : castStateListeners) listener.onCastStateChanged(state);
    }
}
