package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

/**
 * The device of the current session; both fields are null without one.
 */
@Serializable
data class CastDeviceMessage(
    val name: String?,
    val id: String?,
)
