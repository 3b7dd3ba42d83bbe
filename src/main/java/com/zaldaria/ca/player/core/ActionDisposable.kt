/*
 * Runs the wrapped action when ReferenceDisposable reports disposal, rethrowing Errors and
 * RuntimeExceptions unchanged and wrapping any other throwable in a RuntimeException.
 */
package com.zaldaria.ca.player.core

internal class ActionDisposable(
    private val action: Action
) : ReferenceDisposable<Action>(action) {

    override fun onDisposed(value: Action) {
        try {
            action.run()
        } catch (throwable: Throwable) {
            when (throwable) {
                is Error -> throw throwable
                is RuntimeException -> throw throwable
                else -> throw RuntimeException(throwable)
            }
        }
    }
}
