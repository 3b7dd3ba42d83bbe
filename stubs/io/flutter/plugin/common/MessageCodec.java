// Stand-in for the Flutter engine (not served here): the type of a channel's messages.
package io.flutter.plugin.common;

/**
 * Declares no encodeMessage or decodeMessage, unlike the engine's codec.
 */
public interface MessageCodec<T> {
}
