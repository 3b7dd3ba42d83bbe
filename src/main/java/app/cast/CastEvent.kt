/*
 * Gives each kind of cast change its own event type, so that one EventQueue can carry them all.
 */
package app.cast

import com.google.android.gms.cast.MediaQueueItem
import com.zaldaria.ca.player.Event

/**
 * The events of the cast event stream. They wait in core's EventQueue until Dart listens, and go
 * out as the maps that CastEventMapper makes of them.
 */
sealed class CastEvent : Event {
    data class DeviceStateEvent(val deviceState: Int) : CastEvent()
    data class SessionStateEvent(val sessionState: PlayerState) : CastEvent()
    data class PlayerStateEvent(val playerState: Int) : CastEvent()
    data class QueueItemEvent(val queueItem: MediaQueueItem) : CastEvent()
    object CloseEvent : CastEvent()

    /**
     * Relies on CastEventMapper.convert returning a HashMap for every subclass; any other result
     * makes this cast throw ClassCastException when the body is read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getBody(): HashMap<String, Any?> = CastEventMapper.convert(this) as HashMap<String, Any?>
}
