package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

/**
 * castState is the Cast SDK's CastState code: 1 no devices, 2 not connected, 3 connecting, 4 connected.
 */
@Serializable
data class CastDeviceStateMessage(
    val castState: Int,
)
