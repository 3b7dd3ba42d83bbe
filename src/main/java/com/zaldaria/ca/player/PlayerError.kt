/*
 * Failures a player can report, each giving the text Dart receives in an updateStatus event's
 * error key.
 */
package com.zaldaria.ca.player

import com.google.android.exoplayer2.PlaybackException

sealed class PlayerError {
    abstract val message: String

    /** The player went idle without reaching the end. */
    object FailedToPlayToEndTime : PlayerError() {
        override val message = "failedToPlayToEndTime"
    }

    data class Failed(val exception: PlaybackException) : PlayerError() {
        /**
         * Prefixes the exception's error code name, so a failed HTTP fetch reads
         * ERROR_CODE_IO_BAD_HTTP_STATUS: and then the message.
         */
        override val message: String get() = "${exception.errorCodeName}: ${exception.message}"
    }
}
