package com.zaldaria.ca.player

import com.google.android.exoplayer2.Player.STATE_BUFFERING
import com.google.android.exoplayer2.Player.STATE_ENDED
import com.google.android.exoplayer2.Player.STATE_IDLE
import com.google.android.exoplayer2.Player.STATE_READY

/**
 * Codes other than the four playback states map to Unknown; STATE_READY yields Playing only when
 * playWhenReady is true, otherwise ReadyToPlay.
 */
sealed class PlayerStatus {
    object Unknown : PlayerStatus()

    object ReadyToPlay : PlayerStatus()

    object Playing : PlayerStatus()

    object Buffering : PlayerStatus()

    object Ended : PlayerStatus()

    data class Error(val error: PlayerError) : PlayerStatus()

    companion object {
        fun of(playWhenReady: Boolean, state: Int): PlayerStatus = when (state) {
            STATE_IDLE -> Error(PlayerError.FailedToPlayToEndTime)
            STATE_BUFFERING -> Buffering
            STATE_READY -> if (playWhenReady) Playing else ReadyToPlay
            STATE_ENDED -> Ended
            else -> Unknown
        }
    }
}
