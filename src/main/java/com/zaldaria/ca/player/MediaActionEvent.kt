/*
 * Represents media control actions as singleton objects, plus a seek that carries a position, and
 * turns each into a HashMap keyed by "type" through getBody.
 */
package com.zaldaria.ca.player

sealed class MediaActionEvent : Event {
    object PlayPause : MediaActionEvent()
    object Play : MediaActionEvent()
    object Pause : MediaActionEvent()
    object Stop : MediaActionEvent()
    /**
     * The only case with a payload; getBody adds its position under the "position" key.
     */
    data class SeekTo(val position: Double) : MediaActionEvent()
    object FastForward : MediaActionEvent()
    object Rewind : MediaActionEvent()

    override fun getBody(): HashMap<String, Any> {
        return when (this) {
            is PlayPause -> hashMapOf("type" to "playPause")
            is Play -> hashMapOf("type" to "play")
            is Pause -> hashMapOf("type" to "pause")
            is Stop -> hashMapOf("type" to "stop")
            is SeekTo -> hashMapOf("type" to "seekTo", "position" to position)
            is FastForward -> hashMapOf("type" to "fastForward")
            is Rewind -> hashMapOf("type" to "rewind")
        }
    }
}
