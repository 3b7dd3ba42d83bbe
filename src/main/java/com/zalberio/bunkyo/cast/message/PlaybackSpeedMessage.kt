/*
 * Serializable message carrying a single playback speed value as a Double.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackSpeedMessage(
    val playbackSpeed: Double,
)
