// Stand-in for the Flutter engine (not served here): only what the plug-ins call.
package io.flutter.plugin.common;

public final class StringCodec implements MessageCodec<String> {
    public static final StringCodec INSTANCE = new StringCodec();

    private StringCodec() {
    }
}
