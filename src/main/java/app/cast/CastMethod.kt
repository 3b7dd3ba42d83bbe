/*
 * Each value is both the name Dart uses for the call and the suffix of its channel, so it must
 * match the Dart side exactly.
 */
package app.cast

/** The calls that Dart makes; each has its own message channel, named after its value. */
enum class CastMethod(val value: String) {
    GET_CAST_DEVICE_STATE("getCastDeviceState"),
    GET_CAST_DEVICE("getCastDevice"),
    GET_MEDIA_SESSION_INFO("getMediaSessionInfo"),
    SHOW_CAST_DIALOG("showCastDialog"),
    QUEUE_LOAD("queueLoad"),
    PLAY("play"),
    PAUSE("pause"),
    SEEK("seek"),
    GET_POSITION("getPosition"),
    GET_AUDIO_LANGUAGES("getAudioLanguages"),
    SET_AUDIO_LANGUAGE("setAudioLanguage"),
    SET_PLAYBACK_SPEED("setPlaybackSpeed"),
    STOP_CASTING("stopCasting"),
}
