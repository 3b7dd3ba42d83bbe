// Stand-in for the Flutter engine (not served here): only what the plug-ins call.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Hands out the engine's singletons. */
public final class FlutterInjector {
    private static FlutterInjector instance;
    private final FlutterLoader flutterLoader = new FlutterLoader();

    public static synchronized FlutterInjector instance() {
        if (instance == null) instance = new FlutterInjector();
        return instance;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}
