package com.melmeto.fanbase.user.data.model

import kotlinx.serialization.Serializable

/**
 * 홈 화면 위젯 모델
 */

@Serializable
data class HomeWidgetModel(
    val id: String = "",
    val widgetName: String = "",
    val type: HomeWidgetType? = null,
    val displayText: String? = null,
    val dateTime: String? = null,
    val artistImageLocalPath: String = "",
    val countingMethodType: HomeWidgetCountingMethodType = HomeWidgetCountingMethodType.COUNT_DOWN
)
