/*
 * Serializable media queue entry that also derives two values that are not serialized: a cast
 * stream type mapped from streamType through StreamType, and a JSONObject parsed from customData.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONException
import org.json.JSONObject

@Serializable
data class CastMediaQueueItem(
    val contentUrl: String,
    val contentType: String,
    val streamType: Int,
    val title: String,
    val subTitle: String?,
    val imageUrl: String?,
    val customData: String?
) {
    @Transient
    val castStreamType: Int = StreamType.fromValue(streamType).castValue

    @Transient
    val customDataJson: JSONObject? = customData?.let {
        // Malformed JSON gives null instead of throwing, the same result as a null customData.
        try {
            JSONObject(customData)
        } catch (e: JSONException) {
            null
        }
    }
}
