/*
 * Pairs each Dart stream type code with its Cast SDK constant.
 */
package com.zalberio.bunkyo.cast.message

import com.google.android.gms.cast.MediaInfo

/**
 * A stream type as Dart sends it ([value]) and as the Cast SDK takes it ([castValue]); the two
 * use the same codes, and an unknown code reads as INVALID.
 */
enum class StreamType(@get:JvmName("value") val value: Int, val castValue: Int) {
    INVALID(-1, MediaInfo.STREAM_TYPE_INVALID),
    NONE(0, MediaInfo.STREAM_TYPE_NONE),
    BUFFERED(1, MediaInfo.STREAM_TYPE_BUFFERED),
    LIVE(2, MediaInfo.STREAM_TYPE_LIVE);

    companion object {
        /**
         * Looks up by value with a linear scan: 1 gives BUFFERED, while 5 or any other unlisted
         * code gives INVALID instead of throwing.
         */
        @JvmStatic
        fun fromValue(value: Int): StreamType = entries.firstOrNull { it.value == value } ?: INVALID
    }
}
