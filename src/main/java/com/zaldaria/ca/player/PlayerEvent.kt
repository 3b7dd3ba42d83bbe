/*
 * Events a player sends to Dart, each turned into a map whose type key names the event and whose
 * other keys carry its data. getBody matches on the subclass and builds the map through body. A
 * status travels as the name statusName gives it. Only an Error status fills the error key; for
 * every other status that key is present but null.
 */
package com.zaldaria.ca.player

sealed class PlayerEvent : Event {
    /** Buffered ranges in milliseconds, each a [start, end] pair. */
    data class BufferingUpdated(val ranges: List<List<Double>>) : PlayerEvent()
    object StartPictureInPicture : PlayerEvent()
    object StopPictureInPicture : PlayerEvent()
    data class UpdateSeekStatus(val status: SeekStatus) : PlayerEvent()
    data class UpdateStatus(val status: PlayerStatus) : PlayerEvent()
    data class Id3TextMetadataOutput(val key: String, val value: String) : PlayerEvent()
    data class SubtitleOutput(val text: String) : PlayerEvent()

    /**
     * The when has no else, so adding a subclass breaks compilation until it gets a body here.
     */
    override fun getBody(): HashMap<String, Any?> {
        return when (this) {
            is BufferingUpdated -> body("bufferingUpdated", "ranges" to ranges)
            is StartPictureInPicture -> body("startPictureInPicture")
            is StopPictureInPicture -> body("stopPictureInPicture")
            is UpdateSeekStatus -> body("updateSeekStatus", "status" to status.value)
            is UpdateStatus -> body(
                "updateStatus",
                "status" to statusName(status),
                "error" to (status as? PlayerStatus.Error)?.error?.message,
            )
            is Id3TextMetadataOutput -> body("id3TextMetadataOutput", "key" to key, "value" to value)
            is SubtitleOutput -> body("subtitleOutput", "text" to text)
        }
    }

    /**
     * The type pair goes in first and the values after it, so a value keyed type would overwrite
     * it. BufferingUpdated's ranges stay a list of two-element lists in the map.
     */
    private fun body(type: String, vararg values: Pair<String, Any?>) = hashMapOf("type" to type, *values)

    /**
     * Having no else, this when compiles only while these six cases cover every PlayerStatus.
     */
    private fun statusName(status: PlayerStatus): String = when (status) {
        is PlayerStatus.Unknown -> "unknown"
        is PlayerStatus.ReadyToPlay -> "readyToPlay"
        is PlayerStatus.Playing -> "playing"
        is PlayerStatus.Buffering -> "buffering"
        is PlayerStatus.Ended -> "ended"
        is PlayerStatus.Error -> "error"
    }
}
