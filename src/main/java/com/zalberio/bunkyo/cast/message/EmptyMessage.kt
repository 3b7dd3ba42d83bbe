package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

/**
 * The request of a call that takes no arguments: "{}".
 */
@Serializable
object EmptyMessage
