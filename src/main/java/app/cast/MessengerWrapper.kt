/*
 * Wraps the messenger only to hand the same instance back on request.
 */
package app.cast

import io.flutter.plugin.common.BinaryMessenger

/** Holds the engine's messenger for the channels that ChannelRegistrar registers. */
class MessengerWrapper(private val messenger: BinaryMessenger) {
    fun getMessenger(): BinaryMessenger = messenger
}
