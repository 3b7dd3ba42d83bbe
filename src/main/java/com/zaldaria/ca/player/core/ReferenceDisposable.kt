/*
 * Runs a subclass's release action at most once, even across threads: getAndSet clears the
 * reference atomically, so only one caller receives the value.
 */
package com.zaldaria.ca.player.core

import java.util.concurrent.atomic.AtomicReference

/** Holds a value until the first dispose, which hands it to [onDisposed]; later calls do nothing. */
abstract class ReferenceDisposable<T : Any>(value: T) : Disposable {
    private val reference = AtomicReference(value)

    protected abstract fun onDisposed(value: T)

    override fun dispose() {
        reference.getAndSet(null)?.let { onDisposed(it) }
    }

    override fun isDisposed(): Boolean = reference.get() == null
}
