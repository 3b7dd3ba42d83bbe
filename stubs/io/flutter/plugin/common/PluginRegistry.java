// Stand-in for the Flutter engine (not served here): only what the plug-ins call.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface UserLeaveHintListener {
        void onUserLeaveHint();
    }
}
