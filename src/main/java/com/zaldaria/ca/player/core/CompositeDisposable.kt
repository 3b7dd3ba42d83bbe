/*
 * Groups Disposables so that one dispose call disposes them all. The volatile flag is checked
 * before the lock and again inside it, so only the first caller takes the list.
 */
package com.zaldaria.ca.player.core

class CompositeDisposable : Disposable {

    @Volatile
    private var _isDisposed = false

    private var disposables: List<Disposable>? = listOf()

    override fun dispose() {
        if (_isDisposed) return

        var _disposables: List<Disposable>?

        synchronized(this) {
            if (_isDisposed) return
            _isDisposed = true
            _disposables = disposables
            disposables = null
        }

        // Runs outside the lock, so the children's dispose code never holds this monitor.
        _disposables?.forEach {
            it.dispose()
        }
    }

    override fun isDisposed(): Boolean = _isDisposed

    fun add(other: Disposable) {
        // After disposal, other is dropped without being disposed.
        if (isDisposed()) return

        synchronized(this) {
            if (!isDisposed()) {
                disposables = (disposables?.toMutableList() ?: mutableListOf()).apply {
                    add(other)
                }
                return
            }
        }
    }
}
