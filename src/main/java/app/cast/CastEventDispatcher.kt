/*
 * Bridges the Cast SDK listeners to one EventQueue that the event channel's stream handler drains.
 * attach and detach keep the session, the last player state and the last item in step, and dispose
 * undoes everything that construction set up.
 */
package app.cast

import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.zaldaria.ca.player.core.EventQueue
import com.zaldaria.ca.player.core.EventStreamHandler
import io.flutter.plugin.common.EventChannel

/**
 * Sends the cast state, the session's start and end, and the receiver's player state and current
 * item to Dart on [eventChannel]; a failed load reaches it as an emergency stop. While a session
 * runs, [languageStore] hears the receiver's audio languages on it.
 */
internal class CastEventDispatcher(
    private val castContext: CastContext?,
    private val eventChannel: EventChannel,
    private val languageStore: CustomMessageChannelHandler,
) : CastStateListener, SessionManagerListener<CastSession> {
    private val events = EventQueue<CastEvent>()
    private var session: CastSession? = null
    private var playerState: Int? = null
    private var queueItem: MediaQueueItem? = null
    /**
     * Only changes are sent. A status with the same player state as last time adds no
     * PlayerStateEvent, and an item is sent when it is a different object, not a different value.
     */
    private val mediaCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val client = session?.remoteMediaClient ?: return
            if (client.playerState != playerState) {
                playerState = client.playerState
                events.success(CastEvent.PlayerStateEvent(client.playerState))
            }
            val item = client.currentItem
            if (item != null && item !== queueItem) events.success(CastEvent.QueueItemEvent(item))
            // The last item is stored even when null, so an item that disappears and returns as
            // the same object is sent again: A, then null, then A gives two QueueItemEvents.
            queueItem = item
        }
    }

    /**
     * A session already running at construction is attached here, but no STARTED event is sent for
     * it; only onSessionStarted sends one.
     */
    init {
        eventChannel.setStreamHandler(EventStreamHandler(events))
        castContext?.addCastStateListener(this)
        castContext?.sessionManager?.addSessionManagerListener(this, CastSession::class.java)
        castContext?.sessionManager?.currentCastSession?.let { attach(it) }
    }

    override fun onCastStateChanged(newState: Int) {
        events.success(CastEvent.DeviceStateEvent(newState))
    }

    override fun onSessionStarting(session: CastSession) = Unit

    override fun onSessionStarted(session: CastSession, sessionId: String) {
        attach(session)
        events.success(CastEvent.SessionStateEvent(PlayerState.STARTED))
    }

    override fun onSessionEnding(session: CastSession) = Unit

    override fun onSessionEnded(session: CastSession, error: Int) {
        detach()
        events.success(CastEvent.SessionStateEvent(PlayerState.NONE))
    }

    /**
     * The error is not read; any reported media error becomes the same CloseEvent.
     */
    fun reportMediaError(mediaError: MediaError) {
        events.success(CastEvent.CloseEvent)
    }

    /** Stops listening and ends the stream. */
    fun dispose() {
        detach()
        castContext?.removeCastStateListener(this)
        castContext?.sessionManager?.removeSessionManagerListener(this, CastSession::class.java)
        events.dispose()
        eventChannel.setStreamHandler(null)
    }

    private fun attach(session: CastSession) {
        this.session = session
        session.remoteMediaClient.registerCallback(mediaCallback)
        languageStore.attach(session)
    }

    private fun detach() {
        session?.remoteMediaClient?.unregisterCallback(mediaCallback)
        session = null
        // Clearing the last state and item makes the next session's first status send both, even
        // if they equal this session's.
        playerState = null
        queueItem = null
        languageStore.detach()
    }
}
