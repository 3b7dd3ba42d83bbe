/*
 * CastEventDispatcher sends STARTED when a session starts and NONE when it ends.
 */
package app.cast

/**
 * Whether a cast session is started: sent to Dart as the session state (its value), both in the
 * media session info and in castSessionStateChanged events.
 */
enum class PlayerState(@get:JvmName("value") val value: Int) {
    NONE(0),
    STARTED(1),
}
