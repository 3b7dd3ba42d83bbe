// Stand-in for the Flutter engine (not served here): only what the plug-ins call.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
