/*
 * A no-argument callback that a Kotlin lambda can implement directly.
 */
package com.zaldaria.ca.player.core

fun interface Action {
    fun run()
}
