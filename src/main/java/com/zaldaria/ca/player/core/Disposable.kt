/*
 * Something that can be released and asked whether it has been.
 */
package com.zaldaria.ca.player.core

interface Disposable {
    fun dispose()

    fun isDisposed(): Boolean
}
