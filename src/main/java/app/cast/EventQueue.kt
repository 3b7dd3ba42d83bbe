package app.cast

import com.google.android.gms.cast.MediaQueueItem
import com.zaldaria.ca.player.Event

/**
 * The events of the cast event stream. They wait in core's EventQueue until Dart listens, and go
 * out as the maps that CastEventMapper makes of them.
 */
object EventQueue {
    sealed class Event2 : Event {
        data class DeviceStateEvent(val deviceState: Int) : Event2()
        data class SessionStateEvent(val sessionState: PlayerState) : Event2()
        data class PlayerStateEvent(val playerState: Int) : Event2()
        data class QueueItemEvent(val queueItem: MediaQueueItem) : Event2()
        object CloseEvent : Event2()

        @Suppress("UNCHECKED_CAST")
        override fun getBody(): HashMap<String, Any?> = CastEventMapper.convert(this) as HashMap<String, Any?>
    }
}
