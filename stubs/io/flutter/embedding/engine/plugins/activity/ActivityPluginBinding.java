// Stand-in for the Flutter engine (not served here): only what the plug-ins call.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

/** The activity a plug-in is attached to; the engine forwards the activity's callbacks here. */
public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.UserLeaveHintListener> userLeaveHintListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The engine's ActivityPluginBinding is an interface that also takes permission,
     * activity-result and new-intent listeners.
     */
    public void addOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener) {
        userLeaveHintListeners.add(listener);
    }

    public void removeOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener) {
        userLeaveHintListeners.remove(listener);
    }

    /** Called by the engine from the activity's onUserLeaveHint. */
    public void onUserLeaveHint() {
        for (PluginRegistry.UserLeaveHintListener listener : new ArrayList<>(userLeaveHintListeners)) {
            listener.onUserLeaveHint();
        }
    }
}
