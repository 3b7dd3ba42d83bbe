// Stand-in for the Flutter engine (not served here): only what the plug-ins call.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under the key; the arguments must be a map, or null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // The engine's version also reads JSONObject arguments.
        if (arguments == null) return null;
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
