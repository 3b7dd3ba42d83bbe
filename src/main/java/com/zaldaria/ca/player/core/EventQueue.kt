/*
 * Buffers events until a consumer is set, then hands the buffered events to it in arrival order.
 * enqueue appends under the lock and then calls dequeue, which swaps out the whole buffer and
 * invokes onEvent outside the lock. dispose queues EndOfStream first, then marks the queue
 * disposed and drops both the buffer and the consumer.
 */
package com.zaldaria.ca.player.core

import com.zaldaria.ca.player.Event

internal class EventQueue<T : Event> {

    sealed class EventType {
        data class Success(val event: HashMap<String, Any?>): EventType()
        object EndOfStream : EventType()
        data class Failure(val code: String?, val message: String?, val details: Any?) : EventType()
    }

    private var sources: List<EventType>? = listOf()
    private var onEvent: Consumer<EventType>? = null

    @Volatile
    private var isDisposed = false

    fun getOnEvent(): Consumer<EventType>? = onEvent

    fun setOnEvent(consumer: Consumer<EventType>?) {
        this.onEvent = consumer
    }

    fun success(event: T) {
        enqueue(EventType.Success(event.body))
    }

    private fun enqueue(type: EventType) {
        if (isDisposed) return

        synchronized(this) {
            if (isDisposed) return
            sources = (sources?.toMutableList() ?: mutableListOf()).apply {
                add(type)
            }
        }

        dequeue()
    }

    fun dequeue() {
        // With no consumer yet, the buffer stays in place, so events sent before a listener
        // attaches are delivered once one is set.
        if (onEvent == null || sources == null || isDisposed) return

        var _sources: List<EventType>?

        synchronized(this) {
            if (isDisposed) return
            _sources = sources
            // A null buffer is rebuilt as an empty list by the next enqueue.
            sources = null
        }

        _sources?.forEach { sink ->
            onEvent?.invoke(sink)
        }
    }

    fun dispose() {
        if (isDisposed) return

        // Queued before the flag is set, because enqueue ignores input once disposed; it reaches
        // the consumer only if one is currently attached.
        enqueue(EventType.EndOfStream)

        synchronized(this) {
            if (isDisposed) return
            isDisposed = true
            sources = null
            onEvent = null
        }
    }
}

typealias Consumer<T> = ((T) -> Unit)
