/*
 * Reads the notification's title and thumbnail URL from Dart's map; a key that is missing or not a
 * string becomes an empty string.
 */
package com.zaldaria.ca.player

/** What the player notification shows, as Dart sends it in set_notification_data_set. */
data class PlayerNotificationDataSet(
    val title: String,
    val thumbnailImageUrl: String,
) {
    companion object {
        fun from(map: Map<String, Any?>): PlayerNotificationDataSet = PlayerNotificationDataSet(
            title = map["title"] as? String ?: "",
            thumbnailImageUrl = map["thumbnail_image_url"] as? String ?: "",
        )
    }
}
