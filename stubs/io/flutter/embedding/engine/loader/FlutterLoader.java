// Stand-in for the Flutter engine (not served here): only what the plug-ins call.
package io.flutter.embedding.engine.loader;

/** Turns a Dart asset name into its key in the app's assets, as the engine packs them. */
public class FlutterLoader {
    private static final String ASSETS_DIR = "flutter_assets";

    public String getLookupKeyForAsset(String asset) {
        return ASSETS_DIR + "/" + asset;
    }

    public String getLookupKeyForAsset(String asset, String packageName) {
        return getLookupKeyForAsset("packages/" + packageName + "/" + asset);
    }
}
