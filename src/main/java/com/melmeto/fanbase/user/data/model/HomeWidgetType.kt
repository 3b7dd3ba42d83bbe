/*
 * Widget kind written to JSON under its lowercase serial name, and decoding expects those exact
 * spellings.
 */
package com.melmeto.fanbase.user.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HomeWidgetType {
    @SerialName("anniversary")
    ANNIVERSARY,
    @SerialName("calender")
    CALENDER,
    @SerialName("battery")
    BATTERY
}
