/*
 * Wraps an ExoPlayer that draws into a Flutter texture surface and reports to the Dart side
 * through two event channels, each backed by an EventQueue. The constructor builds the track
 * selector and player and picks the data source chain: an HTTP or default factory, wrapped for
 * license keys when an assetLoader is given. It then attaches the listener and prepares playback.
 * ComponentListener turns ExoPlayer callbacks into PlayerEvents on playerEventQueue and refreshes
 * the text and audio track lists that the getters and track setters index into.
 * configureMediaSession must run before configurePlayerNotification for the notification to get a
 * session token and metadata, and dispose() tears everything down.
 */
package com.zaldaria.ca.player

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player.COMMAND_GET_TRACKS
import com.google.android.exoplayer2.Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS
import com.google.android.exoplayer2.Player.DISCONTINUITY_REASON_SEEK
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Format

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
import android.util.Size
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

import com.google.android.exoplayer2.text.TextOutput

class Player(
    private val context: Context,
    private val activity: Activity,
    private val textureEntry: TextureRegistry.SurfaceTextureEntry,
    private val eventChannel: EventChannel,
    private val mediaActionChannel: EventChannel,
    uri: Uri,
    assetLoader: PlayerAssetLoader?,
    options: PlayerOptions,
    private val startPosition: Double?,
) {
    /**
     * The one listener registered on exoPlayer in init. Its callbacks drive updateState(),
     * updateTracks() and most events posted to playerEventQueue.
     */
    private val componentListener = ComponentListener()
    /**
     * Every PlayerEvent this class emits goes here, and eventListener streams it out through
     * eventChannel.
     */
    private val playerEventQueue = EventQueue<PlayerEvent>()
    /**
     * Streamed through mediaActionListener on mediaActionChannel, and disposed together with its
     * channel handler in dispose().
     */
    private val mediaActionEventQueue = EventQueue<MediaActionEvent>()
    private val eventListener =
        EventStreamHandler(playerEventQueue)
    private val mediaActionListener =
        EventStreamHandler(mediaActionEventQueue)
    /**
     * These three are assigned exactly once in init and released or dropped only in dispose().
     */
    private val exoPlayer: ExoPlayer
    private val surface: Surface
    private val trackSelector: DefaultTrackSelector
    /**
     * Set once, from the listener on the first ReadyToPlay status, and read from dispose(). It
     * gates both the start-position step and the exoPlayer.stop() call there.
     */
    @Volatile
    private var isInitialized = false
    /**
     * Rebuilt by updateTracks(). setTextTrack() and setAudioTrack() take positions in these lists,
     * so an index is only meaningful against the latest rebuild.
     */
    private var textTracks: List<TracksDataSet> = listOf()
    private var audioTracks: List<TracksDataSet> = listOf()
    private var mediaSession: MediaSessionCompat? = null
    /**
     * The coroutine launched by configurePlayerNotification(). cancelNotification() cancels it and
     * clears it.
     */
    private var notificationImageJob: Job? = null

    companion object {
        private const val USER_AGENT = "ExoPlayer"
        private const val REQUEST_CONTENT_INTENT = 1001
        private const val TAG = "Player"
        /**
         * The same id is used to post the notification in configurePlayerNotification() and to
         * cancel it in cancelNotification().
         */
        const val NOTIFICATION_ID = 1002
    }

    init {
        // The surface wraps the Flutter texture's SurfaceTexture. Both are released in dispose().
        surface = Surface(textureEntry.surfaceTexture())
        trackSelector = DefaultTrackSelector(context)
        exoPlayer = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector).build()

        // Both stream handlers are attached before the listener is registered and before prepare() runs,
        // so the channels have handlers before any callback posts to the queues.
        eventChannel.setStreamHandler(eventListener)
        mediaActionChannel.setStreamHandler(mediaActionListener)
        // Because C.SELECTION_FLAG_DEFAULT is ignored for text, a subtitle track is not
        // auto-selected just because its container marks it default.
        trackSelector.setParameters(
                            trackSelector.getParameters()
                                .buildUpon()
                                .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .build()
                        )

        // When uri.isHttp() holds, an HTTP factory with a fixed user agent and cross-protocol
        // redirects, such as http to https, is used. Any other URI goes through
        // DefaultDataSource.Factory.
        val dataSourceFactory = when {
            uri.isHttp() -> DefaultHttpDataSource.Factory().apply {
                setUserAgent(USER_AGENT)
                setAllowCrossProtocolRedirects(true)
            }

            else -> com.google.android.exoplayer2.upstream.DefaultDataSource.Factory(context)
        }
        val drmDataSourceFactory = when  {
            // Only wrapped when an assetLoader is given; its encryptionKey and scheme go to the
            // wrapping factory, otherwise the plain factory is used unchanged.
            assetLoader != null -> OnlineDataSourceFactory(dataSourceFactory, LicenseKeyDataSourceFactory(assetLoader.encryptionKey, true),assetLoader.scheme)
            else -> dataSourceFactory
        }
        // The media source reads through drmDataSourceFactory, so the license-key wrapping, when
        // present, applies to every load.
        val mediaSource = buildMediaSource(drmDataSourceFactory, uri)

        // The content type is declared as movie for the audio attributes passed below.
        val audioAttributes = com.google.android.exoplayer2.audio.AudioAttributes.Builder().setContentType(
            C.AUDIO_CONTENT_TYPE_MOVIE
        ).build()
        // associating exoPlayer with audio attributes
        exoPlayer.setMediaSource(mediaSource)
        exoPlayer.setVideoSurface(surface)
        // The second argument is handleAudioFocus. With mixWithOthers true, the player does not
        // request audio focus and plays alongside other apps.
        exoPlayer.setAudioAttributes(
            audioAttributes,
            !options.mixWithOthers
        )
        // The listener is added before prepare(), so no state change caused by preparing goes
        // unreported.
        exoPlayer.addListener(componentListener)
        exoPlayer.prepare()
        // This fills the lists from whatever currentTracks holds right now. onTracksChanged
        // refreshes them once the player has resolved its tracks.
        updateTracks()
    }

    /**
     * Cancels the pending image and notification job first, then removes any notification posted
     * under NOTIFICATION_ID.
     */
    private fun cancelNotification() {
        notificationImageJob?.cancel()
        notificationImageJob = null
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * Example: groups [video, audio with two tracks where the second is unsupported, text] queried
     * with TRACK_TYPE_AUDIO give one entry, groupIndex 1 and index 0.
     */
    private fun composeSupportedTracks(
        trackType: Int,
        tracks: Tracks
    ): List<TracksDataSet> {
        val supportedTracks: MutableList<TracksDataSet> = mutableListOf()
        // groupIndex is the position in tracks.groups and is stored so TracksDataSet can find the
        // group again. Only entries of the matching type with isTrackSupported(index) true are kept; the result
        // is empty when none match.
        for ((groupIndex, group) in tracks.groups.withIndex()) {
            if (group.type == trackType) {
                for (index in 0 until group.mediaTrackGroup.length) {
                    if (group.isTrackSupported(index)) {
                        supportedTracks.add(TracksDataSet(tracks, groupIndex, index))
                    }
                }
            }
        }
        return supportedTracks
    }

    /**
     * Each step uses ?., so nothing happens when no session exists. The field is cleared last.
     */
    private fun disposeMediaSession() {
        mediaSession?.isActive = false
        mediaSession?.setCallback(null)
        mediaSession?.release()
        mediaSession = null
    }

    /**
     * Runs on Dispatchers.IO because the thumbnail is fetched with a blocking URL read. The
     * builder starts from the controller's current metadata, so existing keys are kept and only
     * the titles and album art are replaced.
     */
    private suspend fun setMediaSessionMetadata(notificationDataSet: PlayerNotificationDataSet) =
        withContext(Dispatchers.IO) {
            fun getBitmap(url: String): Bitmap? {
                return try {
                    // Any failure, whether a bad URL, a network error or undecodable data, yields
                    // a null bitmap. The titles are then still set, with no album art.
                    URL(url).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                } catch (error: Throwable) {
                    null
                }
            }

            // Returns before any network access when no media session has been configured.
            val mediaSession = mediaSession ?: return@withContext
            val thumbnail = getBitmap(notificationDataSet.thumbnailImageUrl)
            mediaSession.setMetadata(
                MediaMetadataCompat.Builder(mediaSession.controller.metadata)
                    .putString(
                        "android.media.metadata.DISPLAY_TITLE",
                        notificationDataSet.title
                    )
                    .putString("android.media.metadata.TITLE", notificationDataSet.title)
                    .putBitmap(
                        "android.media.metadata.ALBUM_ART",
                        thumbnail
                    )
                    .build()
            )
        }

    private fun updateTracks() {
        // Reset first, so both lists stay empty unless both isCommandAvailable() checks pass.
        textTracks = emptyList()
        audioTracks = emptyList()
        if (exoPlayer.isCommandAvailable(COMMAND_GET_TRACKS) && exoPlayer.isCommandAvailable(COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
            val tracks = exoPlayer.currentTracks
            textTracks = composeSupportedTracks(C.TRACK_TYPE_TEXT, tracks)
            audioTracks =
                composeSupportedTracks(C.TRACK_TYPE_AUDIO, tracks)
        }
    }

    /**
     * Replaces the session through makeMediaSession(), then connects a MediaSessionConnector so
     * that session transport controls act on exoPlayer. The connector is not stored in a field.
     */
    fun configureMediaSession(context: Context) {
        mediaSession = makeMediaSession(context)
        com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector(mediaSession!!).setPlayer(exoPlayer)
    }

    /**
     * Runs on an IO coroutine scope of its own. The metadata is set first, and the notification is
     * posted only after the thumbnail fetch finishes or fails.
     */
    fun configurePlayerNotification(context: Context, dataSet: PlayerNotificationDataSet) {
        notificationImageJob = CoroutineScope(Dispatchers.IO).launch {
            setMediaSessionMetadata(dataSet)

            val builder = androidx.core.app.NotificationCompat.Builder(context, "PLAYER_NOTIFICATION_CHANNEL")
                .setSmallIcon(activity.applicationInfo.icon)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(context, activity::class.java),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                ).setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)

            // mediaSession?.sessionToken is null when configureMediaSession() has not run, and the
            // MediaStyle then has no session attached.
            val notification = builder.setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
            ).build()

            // The channel is created with the same id the builder uses, before notify(), so the
            // notification has a channel on Android versions that require one.
            androidx.core.app.NotificationManagerCompat.from(context).also {
                it.createNotificationChannel(
                    NotificationChannel("PLAYER_NOTIFICATION_CHANNEL", "Player", NotificationManager.IMPORTANCE_DEFAULT)
                )
                it.notify(NOTIFICATION_ID, notification)
            }
        }
    }

    fun dispose() {
        // exoPlayer.stop() is only reached after the first ReadyToPlay status has been seen.
        if (isInitialized) {
            exoPlayer.stop()
        }
        cancelNotification()
        // The texture and both event channels are detached before the surface and the player are
        // released.
        textureEntry.release()
        playerEventQueue.dispose()
        eventChannel.setStreamHandler(null)
        mediaActionEventQueue.dispose()
        mediaActionChannel.setStreamHandler(null)
        surface.release()
        exoPlayer.release()

        // The lists are cleared so the getters return empty lists after dispose(), not tracks tied
        // to the released player.
        textTracks = listOf()
        audioTracks = listOf()

        disposeMediaSession()
    }

    /**
     * Returns null when the timeline is empty or the status is not one of the four listed below.
     * Otherwise it returns the wall-clock time derived from the window start.
     */
    fun getCurrentDate(): Long? {
        if (exoPlayer.currentTimeline.isEmpty) {
            return null;
        }

        return when (
            PlayerStatus.of(
                exoPlayer.playWhenReady,
                exoPlayer.playbackState
            )
        ) {
            PlayerStatus.Buffering, PlayerStatus.ReadyToPlay,
            PlayerStatus.Playing, PlayerStatus.Ended -> {
                val windowIndex = exoPlayer.currentMediaItemIndex
                val timeline = exoPlayer.currentTimeline
                val timelineWindow = timeline.getWindow(windowIndex, Timeline.Window())
                // C.TIME_UNSET (no known start) yields null. Otherwise, for example,
                // windowStartTimeMs = 1000 and currentPosition = 250 give 1250.
                if (timelineWindow.windowStartTimeMs != C.TIME_UNSET) {
                    // Add Unix timestamp of window start to media elapsed time.
                    return timelineWindow.windowStartTimeMs + exoPlayer.currentPosition
                } else null
            }

            else -> null
        }
    }

    /**
     * Passes through exoPlayer.duration, which is C.TIME_UNSET while the duration is unknown.
     */
    fun getDuration(): Long = exoPlayer.duration

    fun getPosition(): Long = exoPlayer.currentPosition

    /**
     * Reports 0 x 0 until the player has a video format, for example while loading or for
     * audio-only media.
     */
    fun getPresentationSize(): Size {
        var width = 0
        var height = 0
        val videoFormat = exoPlayer.videoFormat
        if (videoFormat != null) {
            width = videoFormat.width
            height = videoFormat.height
        }
        return Size(width, height)
    }

    /**
     * Returns the list from the last updateTracks() call, empty before tracks are known and after
     * dispose().
     */
    fun getTextTracks(): List<TracksDataSet> {
        return textTracks
    }

    fun getAudioTracks(): List<TracksDataSet> {
        return audioTracks
    }

    /**
     * The returned session is already active. The caller assigns it to the field, as
     * configureMediaSession() does.
     */
    fun makeMediaSession(context: Context): MediaSessionCompat {
        // Any previous session is released and dropped before the new one is built.
        mediaSession?.release()
        mediaSession = null

        return MediaSessionCompat(context, "Player").also {
            it.isActive = true
        }
    }

    fun notifyBufferingUpdated() {
        // Always one range, from 0.0 to the buffered position.
        val bufferedPosition = exoPlayer.bufferedPosition.toDouble()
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

    /**
     * true maps to StartPictureInPicture and false to StopPictureInPicture. Nothing else changes
     * on the player.
     */
    fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        playerEventQueue.success(
            when {
                isInPictureInPictureMode -> PlayerEvent.StartPictureInPicture
                else -> PlayerEvent.StopPictureInPicture
            }
        )
    }

    /**
     * Only playWhenReady changes here. The resulting status reaches Dart through
     * onPlayWhenReadyChanged and updateState().
     */
    fun pause() {
        exoPlayer.playWhenReady = false
    }

    fun play() {
        exoPlayer.playWhenReady = true
    }

    fun seekTo(location: Double) {
        // REQUESTING is sent before the call. FINISHED comes later from onPositionDiscontinuity
        // with DISCONTINUITY_REASON_SEEK. The location is truncated, so 1500.9 becomes 1500.
        playerEventQueue.success(PlayerEvent.UpdateSeekStatus(SeekStatus.REQUESTING))
        exoPlayer.seekTo(location.toLong())
    }

    /**
     * A null or out-of-range index turns into getOrNull(-1) and the like, which gives null and
     * clears the audio overrides so the selector chooses again. Example: with two audio tracks,
     * index 1 overrides to that track, while index 5 clears the overrides.
     */
    fun setAudioTrack(index: Int?) {
        val track = audioTracks.getOrNull(index ?: -1)
        if (track != null) {
            exoPlayer.setTrackSelectionParameters(
                exoPlayer.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(
                        com.google.android.exoplayer2.trackselection.TrackSelectionOverride(
                            track.tracksGroup.mediaTrackGroup,
                            listOf(track.index)
                        )
                    )
                    .build()
            )
        } else {
            exoPlayer.setTrackSelectionParameters(
                exoPlayer.trackSelectionParameters
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .build()
            )
        }
    }

    /**
     * The same cap applies to video and audio. Example: 800000 limits both to 800000 bit/s, and
     * null sets Int.MAX_VALUE, which lifts both limits.
     */
    fun setMaxBitrate(bitrate: Int?) {
        trackSelector.setParameters(
            trackSelector
                .getParameters()
                .buildUpon()
                .setMaxVideoBitrate(bitrate ?: Int.MAX_VALUE)
                .setMaxAudioBitrate(bitrate ?: Int.MAX_VALUE)
                .build()
        )
    }

    /**
     * Each dimension falls back to Int.MAX_VALUE on its own. Example: (1280, null) caps the width
     * at 1280 and leaves the height unbounded.
     */
    fun setMaxResolution(width: Int?, height: Int?) {
        trackSelector.setParameters(
            trackSelector.getParameters()
                .buildUpon()
                .setMaxVideoSize(width ?: Int.MAX_VALUE, height ?: Int.MAX_VALUE)
                .build()
        )
    }

    /**
     * The speed is narrowed to Float. The single-argument PlaybackParameters keeps pitch at 1.0.
     */
    fun setPlaybackSpeed(speed: Double) {
        val playbackParameters = PlaybackParameters(speed.toFloat())
        exoPlayer.playbackParameters = playbackParameters
    }

    /**
     * A valid index enables the text type and overrides it to that track. A null or invalid index
     * disables text entirely, which hides subtitles rather than returning to automatic selection.
     */
    fun setTextTrack(index: Int?) {
        val track = textTracks.getOrNull(index ?: -1)
        if (track != null) {
            exoPlayer.setTrackSelectionParameters(
                exoPlayer.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(
                        com.google.android.exoplayer2.trackselection.TrackSelectionOverride(
                            track.tracksGroup.mediaTrackGroup,
                            listOf(track.index)
                        )
                    )
                    .build()
            )
        } else {
            exoPlayer.setTrackSelectionParameters(
                exoPlayer.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            )
        }
    }

    /**
     * Example: 1.5 becomes 1.0, -0.2 becomes 0.0, and 0.4 is passed through unchanged.
     */
    fun setVolume(volume: Double) {
        val clampedVolume: Float =
            max(0.0, min(1.0, volume)).toFloat()
        exoPlayer.volume = clampedVolume
    }

    /**
     * Holds the whole Tracks from when it was built. tracksGroup is looked up on each access in that
     * captured Tracks, and equality includes it.
     */
    data class TracksDataSet(
        private val tracks: Tracks,
        private val groupIndex: Int,
        val index: Int
    ) {
        /**
         * Both properties are computed on each access from the captured Tracks, so they reflect
         * selection at capture time, not the player's live state.
         */
        val isSelected: Boolean get() = tracksGroup.isTrackSelected(index)
        val format: Format get() = tracksGroup.mediaTrackGroup.getFormat(index)
        val tracksGroup: Tracks.Group
            get() {
                return tracks.groups[groupIndex]
            }
    }

    /**
     * Registered only through exoPlayer.addListener(). The onCues and onMetadata overrides arrive
     * through that single registration.
     */
    inner class ComponentListener : com.google.android.exoplayer2.Player.Listener, TextOutput, com.google.android.exoplayer2.metadata.MetadataOutput {
        /**
         * Each state callback pairs its new value with the player's current value of the other
         * input, so PlayerStatus always comes from both.
         */
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            updateState(playWhenReady, exoPlayer.playbackState)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            updateState(exoPlayer.playWhenReady, playbackState)
        }

        /**
         * Errors bypass updateState(), so no buffering update is sent and isInitialized is left
         * unchanged.
         */
        override fun onPlayerError(error: PlaybackException) {
            playerEventQueue.success(
                PlayerEvent.UpdateStatus(
                    PlayerStatus.Error(
                        PlayerError.Failed(error)
                    )
                )
            )
        }

        /**
         * The tracks argument is not used. updateTracks() reads exoPlayer.currentTracks and also
         * checks the command availability.
         */
        override fun onTracksChanged(tracks: Tracks) {
            updateTracks()
        }

        /**
         * Each entry that is a TextInformationFrame sends one Id3TextMetadataOutput with its id
         * and value. All other entry types are skipped.
         */
        override fun onMetadata(metadata: com.google.android.exoplayer2.metadata.Metadata) {
            (0 until metadata.length()).forEach {
                when (val data = metadata.get(it)) {
                    is com.google.android.exoplayer2.metadata.id3.TextInformationFrame -> {
                        playerEventQueue.success(
                            PlayerEvent.Id3TextMetadataOutput(data.id, data.value)
                        )
                    }
                }
            }
        }

        /**
         * Left empty. Cues are reported through the CueGroup overload below.
         */
        override fun onCues(cues: List<com.google.android.exoplayer2.text.Cue>) {
        }

        override fun onCues(cueGroup: com.google.android.exoplayer2.text.CueGroup) {
            // One SubtitleOutput is sent per cue, using the toString() of its text.
            cueGroup.cues.forEach {
                playerEventQueue.success(
                    PlayerEvent.SubtitleOutput(it.text.toString())
                )
            }
        }

        override fun onPositionDiscontinuity(oldPosition: com.google.android.exoplayer2.Player.PositionInfo, newPosition: com.google.android.exoplayer2.Player.PositionInfo, reason: Int) {
            // Only a seek sends FINISHED; other reasons send nothing.
            when (reason) {
                DISCONTINUITY_REASON_SEEK -> {
                    playerEventQueue.success(
                        PlayerEvent.UpdateSeekStatus(SeekStatus.FINISHED)
                    )
                }
            }
        }

        /**
         * Every call ends by sending UpdateStatus. A Buffering status first sends a
         * BufferingUpdated event, so Dart gets the range before the status.
         */
        private fun updateState(playWhenReady: Boolean, playbackState: Int) {
            val playerStatus = PlayerStatus.of(
                playWhenReady,
                playbackState
            )
            if (playerStatus == PlayerStatus.Buffering) {
                notifyBufferingUpdated()
            } else if (playerStatus == PlayerStatus.ReadyToPlay && !isInitialized) {
                // The flag is set before acting, so later ReadyToPlay statuses skip this. A null
                // or 0.0 startPosition takes the seekToDefaultPosition() path; any other value is
                // truncated and passed to seekTo().
                isInitialized = true
                val position = startPosition ?: 0.0
                when {
                    position != 0.0 -> exoPlayer.seekTo(position.toLong())
                    else -> exoPlayer.seekToDefaultPosition()
                }
            }
            playerEventQueue.success(
                PlayerEvent.UpdateStatus(playerStatus)
            )
        }
    }
}
