/*
 * Serializable message with a playback position and a duration that may be null.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

@Serializable
data class PositionMessage(
    val position: Double,
    val duration: Double?,
)
