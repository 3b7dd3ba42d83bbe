/*
 * Bridges an EventQueue to a Flutter EventChannel. onListen installs a consumer that forwards each
 * queued item to the sink as success, error or end of stream. onCancel removes that consumer, so
 * later events buffer again.
 */
package com.zaldaria.ca.player.core

import com.zaldaria.ca.player.Event
import io.flutter.plugin.common.EventChannel

internal class EventStreamHandler<T : Event>(
    private val eventQueue: EventQueue<T>
): EventChannel.StreamHandler {

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventQueue.setOnEvent { value ->
            when(value) {
                is EventQueue.EventType.Success -> events?.success(value.event)
                is EventQueue.EventType.Failure -> events?.error(value.code, value.message, value.details)
                is EventQueue.EventType.EndOfStream -> events?.endOfStream()
            }
        }

        // Flushes events that were queued before the listener arrived.
        eventQueue.dequeue()
    }

    override fun onCancel(arguments: Any?) {
        eventQueue.setOnEvent(null)
    }
}
