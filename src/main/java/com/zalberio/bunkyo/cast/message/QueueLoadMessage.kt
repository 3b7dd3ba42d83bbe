/*
 * Serializable queue load request with media items, an optional start index and play position, and
 * raw custom data whose parsed JSON copy is left out of serialization.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONException
import org.json.JSONObject

@Serializable
data class QueueLoadMessage(
    val queue: List<CastMediaQueueItem>,
    val startIndex: Int?,
    val playPosition: Long?,
    val customData: String?, // 生JSON文字列として保持し、customDataJson にパース
) {
    /**
     * customData のパースされたJSONオブジェクト。
     * customData が null または不正なJSONの場合は null。
     */
    @Transient
    val customDataJson: JSONObject? = try {
        // Parsed once per instance; JSON text that is malformed or not an object throws
        // JSONException and yields null.
        customData?.let { JSONObject(it) }
    } catch (_: JSONException) {
        null
    }
}
