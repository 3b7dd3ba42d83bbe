/*
 * Seek phases, each carrying the string that updateSeekStatus events send.
 */
package com.zaldaria.ca.player

enum class SeekStatus(val value: String) {
    REQUESTING("requesting"),
    FINISHED("finished"),
}
