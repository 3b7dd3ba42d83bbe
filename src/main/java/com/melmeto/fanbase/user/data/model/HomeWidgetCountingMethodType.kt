/*
 * Serializable counting mode whose JSON values are the camel-case serial names, not the constant
 * names.
 */
package com.melmeto.fanbase.user.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HomeWidgetCountingMethodType {
    @SerialName("countUp")
    COUNT_UP,

    @SerialName("countDown")
    COUNT_DOWN
}
