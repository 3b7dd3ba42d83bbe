package com.zaldaria.ca.player

import H4.m_2

import J4.u_2

import O3.A_2
import O3.N1_2
import O3.S1_2
import O3.p1_2
import O3.s1_2
import O3.t1_2
import O3.z0_2

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.Surface

import com.zaldaria.ca.player.core.EventQueue
import com.zaldaria.ca.player.core.EventStreamHandler
import com.zaldaria.ca.player.dataSource.LicenseKeyDataSourceFactory
import com.zaldaria.ca.player.dataSource.OnlineDataSourceFactory

import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.net.URL

import kotlin.math.max
import kotlin.math.min

import x4.n_2

/**
 * Wraps one player bound to a Flutter texture and reports to Dart over two EventChannels, one for
 * player events and one for media actions. dispose() must be called to release the texture,
 * surface, queues and notification.
 */
class Player(
    private val context: Context,
    private val activity: Activity,
    private val textureEntry: TextureRegistry.SurfaceTextureEntry,
    private val eventChannel: EventChannel,
    private val mediaActionChannel: EventChannel,
    uri: Uri,
    dataSource: PlayerAssetLoader?,
    options: PlayerOptions,
    private val startPosition: Double?,
) {
    private val componentLister = ComponentLister()
    private val playerEventQueue = EventQueue<PlayerEvent>()
    private val mediaActionEventQueue = EventQueue<MediaActionEvent>()
    private val eventListener =
        EventStreamHandler(playerEventQueue)
    private val mediaActionListener =
        EventStreamHandler(mediaActionEventQueue)
    private val exoPlayer: A_2
    private val surface: Surface
    private val trackSelector: m_2
    /**
     * Set once, from the listener on the first ReadyToPlay status, and read from dispose(). It
     * gates both the start-position step and the exoPlayer.a() call there.
     */
    @Volatile
    private var isInitialized = false
    private var textTracks: List<TracksDataSet> = listOf()
    private var audioTracks: List<TracksDataSet> = listOf()
    private var mediaSession: MediaSessionCompat? = null
    private var notificationImageJob: Job? = null

    companion object {
        private const val USER_AGENT = "ExoPlayer"
        private const val REQUEST_CONTENT_INTENT = 1001
        private const val TAG = "Player"
    }

    init {
        surface = Surface(textureEntry.surfaceTexture())
        trackSelector = m_2(context)
        exoPlayer = A_2.b_2(context)
            .l(trackSelector).f()

        // Both stream handlers are attached before the listener is registered and before d() runs,
        // so the channels have handlers before any callback posts to the queues.
        eventChannel.setStreamHandler(eventListener)
        mediaActionChannel.setStreamHandler(mediaActionListener)
        trackSelector.m(
                            trackSelector.c()
                                .A()
                                .y0(1)
                                .A()
                        )

        val mediaSourceFactory = when {
            uri.isHttp() -> u_2.b_2().apply {
                c(USER_AGENT)
                b(true)
            }

            else -> J4.t_2.a_2(context)
        }
        val drmMediaSourceFactory = when  {
            // Only wrapped when a dataSource is given; its encryptionKey and scheme go to the
            // wrapping factory, otherwise the plain factory is used unchanged.
            dataSource != null -> OnlineDataSourceFactory(mediaSourceFactory, LicenseKeyDataSourceFactory(dataSource.encryptionKey, true),dataSource.scheme)
            else -> mediaSourceFactory
        }
        val mediaSource = buildMediaSource(drmMediaSourceFactory, uri)

        val audioAttributes = Q3.e_2.e_3().c(
            3
        ).a()
        // associating exoPlayer with audio attributes
        exoPlayer.b(mediaSource)
        exoPlayer.t(surface)
        // The flag is the negation of mixWithOthers, so mixWithOthers = true passes false.
        exoPlayer.e(
            audioAttributes,
            !options.mixWithOthers
        )
        exoPlayer.b0(componentLister)
        exoPlayer.d()
        updateTracks()
    }

    private fun cancelNotification() {
        notificationImageJob?.cancel()
        notificationImageJob = null
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private fun composeSupportedTracks(
        trackType: Int,
        tracks: S1_2
    ): List<TracksDataSet> {
        val supportedTracks: MutableList<TracksDataSet> = mutableListOf()
        // groupIndex is the position in tracks.b() and is stored so TracksDataSet can find the
        // group again. Only entries of the matching type with h(index) true are kept; the result
        // is empty when none match.
        for ((groupIndex, group) in tracks.b().withIndex()) {
            if (group.d() == trackType) {
                for (index in 0 until group.b().a) {
                    if (group.h(index)) {
                        supportedTracks.add(TracksDataSet(tracks, groupIndex, index))
                    }
                }
            }
        }
        return supportedTracks
    }

    private fun disposeMediaSession() {
        mediaSession?.f(false)
        mediaSession?.g(null)
        mediaSession?.e()
        mediaSession = null
    }

    private suspend fun setMediaSessionMetadata(notificationDataSet: PlayerNotificationDataSet) =
        withContext(Dispatchers.IO) {
            // Any Throwable, including a bad URL or a failed connection, yields null, so the
            // metadata is still set with no album art instead of failing the job.
            fun getBitmap(url: String): Bitmap? {
                return try {
                    BitmapFactory.decodeStream(URL(url).openConnection().getInputStream())
                } catch (error: Throwable) {
                    null
                }
            }

            // Without a session, nothing is fetched or set, so configureMediaSession must run
            // first for the notification to carry metadata.
            val mediaSession = mediaSession ?: return@withContext
            val thumbnail = getBitmap(notificationDataSet.thumbnailImageUrl)
            mediaSession.k(
                MediaMetadataCompat.b_2(mediaSession.b().a())
                    .e(
                        "android.media.metadata.DISPLAY_TITLE",
                        notificationDataSet.title
                    )
                    .e("android.media.metadata.TITLE", notificationDataSet.title)
                    .b(
                        "android.media.metadata.ALBUM_ART",
                        thumbnail
                    )
                    .a()
            )
        }

    private fun updateTracks() {
        // Reset first, so both lists stay empty unless both T() checks pass.
        textTracks = emptyList()
        audioTracks = emptyList()
        if (exoPlayer.T(30) && exoPlayer.T(29)) {
            val tracks = exoPlayer.N()
            textTracks = composeSupportedTracks(3, tracks)
            audioTracks =
                composeSupportedTracks(1, tracks)
        }
    }

    fun configureMediaSession(context: Context) {
        mediaSession = makeMediaSession(context)
        U3.a_2(mediaSession!!).I(exoPlayer)
    }

    fun configurePlayerNotification(context: Context, dataSet: PlayerNotificationDataSet) {
        // Kept so cancelNotification can cancel the pending image load and the posting that
        // follows it.
        notificationImageJob = CoroutineScope(Dispatchers.IO).launch {
            setMediaSessionMetadata(dataSet)

            // This channel id must match the NotificationChannel created below.
            val builder = W0.p_2.e_2(context, "PLAYER_NOTIFICATION_CHANNEL")
                .G(activity.applicationInfo.icon)
                .l(
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(context, activity::class.java),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                ).O(1)

            val notification = builder.I(
                g2.c_2()
                    .n(mediaSession?.c())
            ).c()

            W0.u_2.f(context).also {
                it.e(
                    NotificationChannel("PLAYER_NOTIFICATION_CHANNEL", "Player", NotificationManager.IMPORTANCE_DEFAULT)
                )
                // cancelNotification removes the notification by this same NOTIFICATION_ID.
                it.i(NOTIFICATION_ID, notification)
            }
        }
    }

    fun dispose() {
        // exoPlayer.a() is only reached after the first ReadyToPlay status has been seen.
        if (isInitialized) {
            exoPlayer.a()
        }
        cancelNotification()
        textureEntry.release()
        playerEventQueue.dispose()
        eventChannel.setStreamHandler(null)
        mediaActionEventQueue.dispose()
        mediaActionChannel.setStreamHandler(null)
        surface.release()
        exoPlayer.release()

        // Cleared so getTextTracks and getAudioTracks return empty lists after disposal.
        textTracks = listOf()
        audioTracks = listOf()

        disposeMediaSession()
    }

    fun getCurrentDate(): Long? {
        // An empty timeline gives null before the status is checked.
        if (exoPlayer.X().u()) {
            return null;
        }

        return when (
            PlayerStatus.of(
                exoPlayer.y(),
                exoPlayer.c()
            )
        ) {
            PlayerStatus.Buffering, PlayerStatus.ReadyToPlay,
            PlayerStatus.Playing, PlayerStatus.Ended -> {
                val windowIndex = exoPlayer.S()
                val timeline = exoPlayer.X()
                val timelineWindow = timeline.r(windowIndex, N1_2.d_2())
                // Long.MIN_VALUE + 1 is the marker here and yields null. Otherwise, for example, f
                // = 1000 and e0() = 250 give 1250.
                if (timelineWindow.f != -9223372036854775807L) {
                    // Add Unix timestamp of window start to media elapsed time.
                    return timelineWindow.f + exoPlayer.e0()
                } else null
            }

            else -> null
        }
    }

    fun getDuration(): Long = exoPlayer.W()

    fun getPosition(): Long = exoPlayer.e0()

    fun getPresentationSize(): Size {
        // With no video format the size is 0 x 0.
        var width = 0
        var height = 0
        val videoFormat = exoPlayer.l()
        if (videoFormat != null) {
            width = videoFormat.H
            height = videoFormat.I
        }
        return Size(width, height)
    }

    fun getTextTracks(): List<TracksDataSet> {
        return textTracks
    }

    fun getAudioTracks(): List<TracksDataSet> {
        return audioTracks
    }

    fun makeMediaSession(context: Context): MediaSessionCompat {
        // Any previous session has e() called and is dropped before the new one is built.
        mediaSession?.e()
        mediaSession = null

        return MediaSessionCompat(context, "Player").also {
            it.f(true)
        }
    }

    fun notifyBufferingUpdated() {
        // Always one range, from 0.0 to L().
        val bufferedPosition = exoPlayer.L().toDouble()
        playerEventQueue.success(
            PlayerEvent.BufferingUpdated(
                listOf(
                    listOf(
                        0.0,
                        bufferedPosition
                    )
                )
            )
        )
    }

    fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        playerEventQueue.success(
            when {
                isInPictureInPictureMode -> PlayerEvent.StartPictureInPicture
                else -> PlayerEvent.StopPictureInPicture
            }
        )
    }

    fun pause() {
        exoPlayer.I(false)
    }

    fun play() {
        exoPlayer.I(true)
    }

    fun seekTo(location: Double) {
        // REQUESTING is sent before the call. FINISHED comes later from onPositionDiscontinuity
        // with reason 1. The location is truncated, so 1500.9 becomes 1500.
        playerEventQueue.success(PlayerEvent.UpdateSeekStatus(SeekStatus.REQUESTING))
        exoPlayer.j(location.toLong())
    }

    fun setAudioTrack(index: Int?) {
        // A null index maps to -1, which getOrNull turns into null, the same as an out-of-range
        // index, so both take the else branch.
        val track = audioTracks.getOrNull(index ?: -1)
        if (track != null) {
            exoPlayer.Q(
                exoPlayer.a0()
                    .A()
                    .J(
                        H4.D_2(
                            track.getTracksGroup().b(),
                            listOf(track.index)
                        )
                    )
                    .A()
            )
        } else {
            exoPlayer.Q(
                exoPlayer.a0()
                    .A()
                    .M(1, true)
                    .A()
            )
        }
    }

    fun setMaxBitrate(bitrate: Int?) {
        trackSelector.m(
            trackSelector
                .c()
                .A()
                .A0(bitrate ?: Int.MAX_VALUE)
                .z0(bitrate ?: Int.MAX_VALUE)
                .A()
        )
    }

    fun setMaxResolution(width: Int?, height: Int?) {
        trackSelector.m(
            trackSelector.c()
                .A()
                .B0(width ?: Int.MAX_VALUE, height ?: Int.MAX_VALUE)
                .A()
        )
    }

    fun setPlaybackSpeed(speed: Double) {
        val playbackParameters = s1_2(speed.toFloat())
        exoPlayer.f(playbackParameters)
    }

    fun setTextTrack(index: Int?) {
        val track = textTracks.getOrNull(index ?: -1)
        if (track != null) {
            exoPlayer.Q(
                exoPlayer.a0()
                    .A()
                    .M(3, false)
                    .J(
                        H4.D_2(
                            track.getTracksGroup().b(),
                            listOf(track.index)
                        )
                    )
                    .A()
            )
        } else {
            exoPlayer.Q(
                exoPlayer.a0()
                    .A()
                    .M(3, true)
                    .A()
            )
        }
    }

    fun setVolume(volume: Double) {
        val clampedVolume: Float =
            max(0.0, min(1.0, volume)).toFloat()
        exoPlayer.k(clampedVolume)
    }

    /**
     * Holds the whole S1_2 from when it was built. tracksGroup is looked up on each access in that
     * captured S1_2, and equality includes it.
     */
    data class TracksDataSet(
        private val tracks: S1_2,
        private val groupIndex: Int,
        val index: Int
    ) {
        val isSelected: Boolean get() = tracksGroup.g(index)
        val format: z0_2 get() = tracksGroup.b().b(index)
        val tracksGroup: S1_2.a_2
            get() {
                return tracks.b()[groupIndex]
            }
    }

    inner class ComponentLister : t1_2.d_2, n_2, i4.e_2 {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            updateState(playWhenReady, exoPlayer.c())
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            updateState(exoPlayer.y(), playbackState)
        }

        override fun onPlayerError(error: p1_2) {
            playerEventQueue.success(
                PlayerEvent.UpdateStatus(
                    PlayerStatus.Error(
                        PlayerError.Failed(error)
                    )
                )
            )
        }

        override fun onTracksChanged(tracks: S1_2) {
            updateTracks()
        }

        override fun onMetadata(metadata: i4.a_2) {
            (0 until metadata.e()).forEach {
                when (val data = metadata.d(it)) {
                    is n4.m_2 -> {
                        playerEventQueue.success(
                            PlayerEvent.Id3TextMetadataOutput(data.a, data.c)
                        )
                    }
                }
            }
        }

        override fun onCues(cues: List<x4.b_2>) {
        }

        override fun onCues(cueGroup: x4.e_2) {
            // One SubtitleOutput is sent per entry, using the toString() of its a field.
            cueGroup.a.forEach {
                playerEventQueue.success(
                    PlayerEvent.SubtitleOutput(it.a.toString())
                )
            }
        }

        override fun onPositionDiscontinuity(oldPosition: t1_2.e_2, newPosition: t1_2.e_2, reason: Int) {
            // Only reason 1 sends FINISHED; other reasons send nothing.
            when (reason) {
                1 -> {
                    playerEventQueue.success(
                        PlayerEvent.UpdateSeekStatus(SeekStatus.FINISHED)
                    )
                }
            }
        }

        private fun updateState(playWhenReady: Boolean, playbackState: Int) {
            val playerStatus = PlayerStatus.of(
                playWhenReady,
                playbackState
            )
            // Buffering also sends a BufferingUpdated event before the status event.
            if (playerStatus == PlayerStatus.Buffering) {
                notifyBufferingUpdated()
            } else if (playerStatus == PlayerStatus.ReadyToPlay && !isInitialized) {
                // The flag is set before acting, so later ReadyToPlay statuses skip this. A null
                // or 0.0 startPosition takes the D() path; any other value is truncated and passed
                // to j().
                isInitialized = true
                val position = startPosition ?: 0.0
                when {
                    position != 0.0 -> exoPlayer.j(position.toLong())
                    else -> exoPlayer.D()
                }
            }
            // Sent for every state change, after the buffering or start-position step.
            playerEventQueue.success(
                PlayerEvent.UpdateStatus(playerStatus)
            )
        }
    }
}
