package com.zaldaria.ca.player

/** With mixWithOthers the player leaves audio focus alone and plays along with other apps. */
data class PlayerOptions(
    val mixWithOthers: Boolean,
)
