package com.zaldaria.ca.player

/**
 * Codes other than 1 to 4 map to Unknown; code 3 yields Playing only when isPlaying is true,
 * otherwise ReadyToPlay.
 */
sealed class PlayerStatus {
    object Unknown : PlayerStatus()

    object ReadyToPlay : PlayerStatus()

    object Playing : PlayerStatus()

    object Buffering : PlayerStatus()

    object Ended : PlayerStatus()

    data class Error(val error: PlayerError) : PlayerStatus()

    companion object {
        fun of(isPlaying: Boolean, state: Int): PlayerStatus = when (state) {
            1 -> Error(com.zaldaria.ca.player.PlayerError.FailedToPlayToEndTime)
            2 -> Buffering
            3 -> if (isPlaying) Playing else ReadyToPlay
            4 -> Ended
            else -> Unknown
        }
    }
}
