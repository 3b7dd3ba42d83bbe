/*
 * Lets Flutter drive Google Cast playback over string message channels that carry JSON. Each
 * request arrives on its own BasicMessageChannel, invokeWithFailuresHandled decodes it, and a
 * plugin method reads or drives the current cast session's RemoteMediaClient. The return value, or
 * any exception thrown, is encoded back as a JSON reply. onAttachedToEngine registers the channels
 * through ChannelRegistrar and creates a CastEventDispatcher on an EventChannel, and
 * onDetachedFromEngine disposes both. The activity binding, held only between activity attach and
 * detach, is what lets showCastDialog open dialogs, and languageStore is shared by the event
 * dispatcher and the audio-language calls.
 */
package app.cast

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.app.MediaRouteControllerDialog
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.images.WebImage
import com.zalberio.bunkyo.cast.message.CastDeviceMessage
import com.zalberio.bunkyo.cast.message.CastDeviceStateMessage
import com.zalberio.bunkyo.cast.message.CastMediaQueueItem
import com.zalberio.bunkyo.cast.message.EmptyMessage
import com.zalberio.bunkyo.cast.message.LanguageListMessage
import com.zalberio.bunkyo.cast.message.LanguageMessage
import com.zalberio.bunkyo.cast.message.MediaSessionInfoMessage
import com.zalberio.bunkyo.cast.message.PlaybackSpeedMessage
import com.zalberio.bunkyo.cast.message.PositionMessage
import com.zalberio.bunkyo.cast.message.QueueLoadMessage
import com.zalberio.bunkyo.cast.message.StreamType
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StringCodec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import com.zaldaria.ca.player.core.CompositeDisposable

/** Exposes Google Cast controls to Flutter through JSON string message channels. */
class CastPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Kept so onDetachedFromEngine can dispose every registered channel at once; null before
     * engine attach and after detach.
     */
    private var channelRegistrar: ChannelRegistrar? = null
    /**
     * Besides pushing cast events to Flutter, it receives media errors from loadQueue's result
     * callback; while it is null those errors are dropped.
     */
    private var castEventBridge: CastEventDispatcher? = null
    /**
     * Set and cleared only by the activity lifecycle callbacks below; showCastDialog needs its
     * activity to build dialogs and does nothing while it is null.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * One instance lives as long as the plugin: it is handed to CastEventDispatcher on engine
     * attach, read by getLanguageList and written through by setAudioLanguage.
     */
    private val languageStore: CustomMessageChannelHandler = CustomMessageChannelHandler()

    /**
     * A null language list becomes an empty list, so Flutter always receives a list; the active
     * language is passed through as stored.
     */
    fun getLanguageList(): LanguageListMessage {
        val locales = languageStore.audioTrackLanguages.orEmpty()
        return LanguageListMessage(locales, languageStore.activeAudioTrackLanguage)
    }

    /**
     * Any missing link (no shared context, no session, no device) leaves both name and id null
     * instead of throwing.
     */
    fun getCastDevice(): CastDeviceMessage {
        val device = CastContext
            .getSharedInstance()
            ?.sessionManager
            ?.currentCastSession
            ?.castDevice

        return CastDeviceMessage(device?.friendlyName, device?.deviceId)
    }

    /**
     * Without a shared CastContext the state reported is NO_DEVICES_AVAILABLE, the same as when
     * the framework finds no receivers.
     */
    fun getCastDeviceState(): CastDeviceStateMessage {
        val castState = CastContext.getSharedInstance()?.castState
            ?: CastState.NO_DEVICES_AVAILABLE
        return CastDeviceStateMessage(castState)
    }

    fun getMediaSessionInfo(): MediaSessionInfoMessage {
        val remoteMediaClient = CastContext
            .getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient
        val playerState = remoteMediaClient?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN
        // STARTED means a media item is loaded, not that it is playing: a paused or buffering item
        // also maps to STARTED, while idle, unknown or any other state maps to NONE.
        val isPlaying = when (playerState) {
            MediaStatus.PLAYER_STATE_PLAYING,
            MediaStatus.PLAYER_STATE_PAUSED,
            MediaStatus.PLAYER_STATE_BUFFERING,
            MediaStatus.PLAYER_STATE_LOADING
            -> PlayerState.STARTED

            else -> PlayerState.NONE
        }
        val mediaInfo = remoteMediaClient?.currentItem?.media
        val mediaMetaData = mediaInfo?.metadata

        // With no session every field falls back: PLAYER_STATE_UNKNOWN, empty id, type and title,
        // StreamType.INVALID's value, and null subtitle, image and custom data. Only the first
        // image URL is reported, and custom data is sent as JSON text.
        return MediaSessionInfoMessage(
            isPlaying.value,
            playerState,
            CastMediaQueueItem(
                mediaInfo?.contentId.orEmpty(),
                mediaInfo?.contentType.orEmpty(),
                mediaInfo?.streamType
                    ?: StreamType.INVALID.value,
                mediaMetaData?.getString(MediaMetadata.KEY_TITLE).orEmpty(),
                mediaMetaData?.getString(MediaMetadata.KEY_SUBTITLE),
                mediaMetaData?.images?.firstOrNull()?.url?.toString(),
                mediaInfo?.customData?.toString(),
            ),
        )
    }

    /**
     * Position and duration come from RemoteMediaClient in milliseconds and are sent as doubles;
     * with no session both are 0.
     */
    fun getPosition(): PositionMessage {
        val remoteMediaClient = CastContext
            .getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient

        if (remoteMediaClient != null) {
            val position = remoteMediaClient.approximateStreamPosition
            // Live streams report their seekable window instead of a fixed duration.
            val duration = if (remoteMediaClient.currentItem?.media?.streamType == MediaInfo.STREAM_TYPE_LIVE) {
                // The window's length becomes the duration: for example, a range from 60000 to
                // 3660000 reports 3600000 ms.
                remoteMediaClient.approximateLiveSeekableRangeEnd -
                        remoteMediaClient.approximateLiveSeekableRangeStart
            } else {
                remoteMediaClient.currentItem?.media?.streamDuration
            }
            // A media item with no known duration (null streamDuration or no current item) reports
            // 0.
            return PositionMessage(position.toDouble(), (duration ?: 0L).toDouble())
        }
        return PositionMessage(
            0.0,
            0.0,
        )
    }

    /**
     * Pause is sent only when the client is not already paused; the returned pending result is
     * ignored, so a failed pause is not reported.
     */
    fun pause() {
        val remoteMediaClient = CastContext
            .getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient

        if (remoteMediaClient != null && !remoteMediaClient.isPaused) {
            remoteMediaClient.pause()
        }
    }

    /**
     * isPlaying is false for buffering or idle as well as paused, so play is sent in any of those
     * states; its result is also ignored.
     */
    fun play() {
        val remoteMediaClient = CastContext
            .getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient

        if (remoteMediaClient != null && !remoteMediaClient.isPlaying) {
            remoteMediaClient.play()
        }
    }

    /**
     * Replaces the receiver's queue with the given items and replies before loading finishes. A
     * start index of 0, a start position of 0 ms, repeat off and an empty JSONObject for missing
     * custom data are used as defaults. Load failures reach Flutter only later, as media errors
     * through castEventBridge.
     */
    fun loadQueue(queueLoadMessage: QueueLoadMessage) {
        val remoteMediaClient = CastContext
            .getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient

        if (remoteMediaClient != null) {
            val mediaQueueItems = queueLoadMessage.queue.map {
                // The title is always set; subtitle and image are added only when present, and the
                // image string is parsed as a Uri without validation.
                val metaData = MediaMetadata().apply {
                    putString(MediaMetadata.KEY_TITLE, it.title)
                    it.subTitle?.let { subTitle ->
                        putString(MediaMetadata.KEY_SUBTITLE, subTitle)
                    }
                    it.imageUrl?.let { image ->
                        addImage(WebImage(Uri.parse(image)))
                    }
                }

                // The content URL serves as both the content id given to the builder and the
                // content URL, so getMediaSessionInfo later reports it as contentId.
                val mediaInfo = MediaInfo.Builder(it.contentUrl)
                    .setContentUrl(it.contentUrl)
                    .setContentType(it.contentType)
                    .setStreamType(it.castStreamType)
                    .setMetadata(metaData).setCustomData(it.customDataJson ?: JSONObject()).build()

                MediaQueueItem.Builder(mediaInfo).build()
            }.toTypedArray()
            // Only startIndex and playPosition are read from the message here; the repeat mode is
            // fixed to off.
            val pendingRequest = remoteMediaClient.queueLoad(
                mediaQueueItems,
                queueLoadMessage.startIndex ?: 0,
                MediaStatus.REPEAT_MODE_REPEAT_OFF,
                queueLoadMessage.playPosition ?: 0L,
                queueLoadMessage.customDataJson ?: JSONObject(),
            )
            // Runs asynchronously once the receiver answers. A success produces no event, and if
            // the engine was detached meanwhile, castEventBridge is null and the error is lost.
            pendingRequest.setResultCallback { result ->
                val mediaError = result.mediaError
                if (mediaError != null) {
                    castEventBridge?.reportMediaError(mediaError)
                }
            }
        }
    }

    fun seek(positionMessage: PositionMessage) {
        val remoteMediaClient = CastContext
            .getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient
        if (remoteMediaClient != null) {
            // The position is truncated toward zero when converted, for example 12345.9 becomes
            // 12345 ms, and RESUME_STATE_UNCHANGED keeps a paused item paused after the seek.
            val seekOptions =
                MediaSeekOptions.Builder().setPosition(positionMessage.position.toLong()).setResumeState(
                    MediaSeekOptions.RESUME_STATE_UNCHANGED,
                ).build()
            remoteMediaClient.seek(seekOptions)
        }
    }

    fun setAudioLanguage(languageMessage: LanguageMessage) {
        // An empty or whitespace-only language is ignored. No session check is made here;
        // languageStore receives every non-blank request.
        val language = languageMessage.language.takeIf { it.isNotBlank() }
        if (language != null) {
            languageStore.sendAudioTrackChange(language)
        }
    }

    fun setPlaybackSpeed(playbackSpeedMessage: PlaybackSpeedMessage) {
        val remoteMediaClient = CastContext
            .getSharedInstance()?.sessionManager?.currentCastSession?.remoteMediaClient

        if (remoteMediaClient != null) {
            // The speed is passed unchanged, with no range check and no handling of the returned
            // result.
            remoteMediaClient.setPlaybackRate(playbackSpeedMessage.playbackSpeed)
        }
    }

    /**
     * Shows the route controller when a session exists and the route chooser otherwise. It returns
     * without showing anything when no activity is attached, when the activity is in
     * picture-in-picture mode, or when no route selector is available.
     */
    fun showCastDialog() {
        val activity = activityBinding?.activity ?: return

        // The version check guards the picture-in-picture query on older platform releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.isInPictureInPictureMode
        ) {
            return
        }

        val currentSession = CastContext.getSharedInstance()?.sessionManager?.currentCastSession
        if (currentSession != null) {
            MediaRouteControllerDialog(activity, androidx.mediarouter.R.style.Theme_MediaRouter_Light).show()
        } else {
            // The chooser filters routes with the shared context's merged selector; without one
            // there is nothing to offer, so no dialog appears.
            val castSelector = CastContext.getSharedInstance()?.mergedSelector ?: return
            MediaRouteChooserDialog(activity, androidx.mediarouter.R.style.Theme_MediaRouter_Light).apply {
                setCanceledOnTouchOutside(true)
                setRouteSelector(castSelector)
            }.show()
        }
    }

    /**
     * Stops remote media first and ends the session only once the stop request returns, so the
     * receiver gets the stop before the session closes.
     */
    fun stopCasting() {
        val sessionManager = CastContext
            .getSharedInstance()
            ?.sessionManager

        if (sessionManager != null) {
            val pendingRequest = sessionManager.currentCastSession?.remoteMediaClient?.stop()
            if (pendingRequest != null) {
                pendingRequest.setResultCallback(SessionEndCallback(sessionManager))
            } else {
                // With no media client to stop, the session is ended at once. Passing true asks
                // the framework to stop casting on the receiver as well.
                sessionManager.endCurrentSession(true)
            }
        }
    }

    /**
     * Builds one StringCodec BasicMessageChannel per CastMethod, named by a fixed prefix plus the
     * method's value, which must match the Flutter side exactly.
     */
    inner class ChannelRegistrar(
        private val context: Context,
        private val messenger: BinaryMessenger,
    ) {
        /**
         * Every channel obtains its messenger through this wrapper rather than using messenger
         * directly.
         */
        private val messengerProvider = MessengerWrapper(messenger)
        /**
         * Collects one disposable per registered channel, so dispose reaches all thirteen channels
         * in a single call.
         */
        private val channelRegistry = CompositeDisposable()

        /**
         * Each block follows the same pattern: create the channel, attach the handler bound to
         * this plugin, then record a ClearHandlerAction for it in channelRegistry.
         */
        fun registerChannels() {
            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.GET_CAST_DEVICE_STATE.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(CastDeviceStateHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.GET_CAST_DEVICE.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(CastDeviceHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.GET_MEDIA_SESSION_INFO.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(MediaSessionInfoHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.SHOW_CAST_DIALOG.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(ShowCastDialogHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.QUEUE_LOAD.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(QueueLoadHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.PLAY.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(PlayHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.PAUSE.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(PauseHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.SEEK.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(SeekHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.GET_POSITION.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(PositionHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.GET_AUDIO_LANGUAGES.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(AudioLanguagesHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.SET_AUDIO_LANGUAGE.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(SetAudioLanguageHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.SET_PLAYBACK_SPEED.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(SetPlaybackSpeedHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }

            BasicMessageChannel(
                messengerProvider.getMessenger(),
                "com.wrestle-universe.CastMessageChannel.${CastMethod.STOP_CASTING.value}",
                StringCodec.INSTANCE,
            ).apply {
                setMessageHandler(StopCastingHandler(this@CastPlugin))
            }.also { channelRegistry.add(DisposableAction(ClearHandlerAction(it))) }
        }

        /**
         * Disposes everything added by registerChannels.
         */
        fun dispose() {
            channelRegistry.dispose()
        }
    }

    /**
     * Every handler below follows this shape. The request must still be valid JSON for its request
     * serializer even when it carries no data, and the reply is sent synchronously from onMessage.
     */
    inner class CastDeviceStateHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                EmptyMessage.serializer(),
                CastDeviceStateMessage.serializer(),
            ) {
                plugin.getCastDeviceState()
            }
            reply.reply(response)
        }
    }

    /**
     * Replies with the current device's name and id, both null when nothing is connected.
     */
    inner class CastDeviceHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                EmptyMessage.serializer(),
                CastDeviceMessage.serializer(),
            ) {
                plugin.getCastDevice()
            }
            reply.reply(response)
        }
    }

    /**
     * Replies with the snapshot built by getMediaSessionInfo, including fallbacks when no session
     * exists.
     */
    inner class MediaSessionInfoHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                EmptyMessage.serializer(),
                MediaSessionInfoMessage.serializer(),
            ) {
                plugin.getMediaSessionInfo()
            }
            reply.reply(response)
        }
    }

    /**
     * Replies with the audio languages known to languageStore and the active one.
     */
    inner class AudioLanguagesHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                EmptyMessage.serializer(),
                LanguageListMessage.serializer(),
            ) {
                plugin.getLanguageList()
            }
            reply.reply(response)
        }
    }

    /**
     * Replies with position and duration in milliseconds, zeros when there is no session.
     */
    inner class PositionHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                EmptyMessage.serializer(),
                PositionMessage.serializer(),
            ) {
                plugin.getPosition()
            }
            reply.reply(response)
        }
    }

    /**
     * Unit results encode only the Unit value, so the reply tells Flutter just whether an
     * exception was thrown.
     */
    inner class PlayHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                EmptyMessage.serializer(),
                Unit.serializer(),
            ) {
                plugin.play()
            }
            reply.reply(response)
        }
    }

    /**
     * Like PlayHandler, this reports only that the call returned, not whether the receiver paused.
     */
    inner class PauseHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                EmptyMessage.serializer(),
                Unit.serializer(),
            ) {
                plugin.pause()
            }
            reply.reply(response)
        }
    }

    /**
     * The reply is sent even when no dialog was shown.
     */
    inner class ShowCastDialogHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                EmptyMessage.serializer(),
                Unit.serializer(),
            ) {
                plugin.showCastDialog()
            }
            reply.reply(response)
        }
    }

    /**
     * The reply arrives once queueLoad has been requested; a later load failure comes through the
     * event channel, not in this reply.
     */
    inner class QueueLoadHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                QueueLoadMessage.serializer(),
                Unit.serializer(),
            ) {
                plugin.loadQueue(it)
            }

            reply.reply(response)
        }
    }

    /**
     * Decodes a PositionMessage whose position is used as the seek target; its duration is not
     * read by seek.
     */
    inner class SeekHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                PositionMessage.serializer(),
                Unit.serializer(),
            ) {
                plugin.seek(it)
            }

            reply.reply(response)
        }
    }

    /**
     * A blank language still gets a successful reply, since setAudioLanguage ignores it without
     * throwing.
     */
    inner class SetAudioLanguageHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                LanguageMessage.serializer(),
                Unit.serializer(),
            ) {
                plugin.setAudioLanguage(it)
            }

            reply.reply(response)
        }
    }

    /**
     * Replies once the stop is requested, before the session has actually ended.
     */
    inner class StopCastingHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                EmptyMessage.serializer(),
                Unit.serializer(),
            ) {
                plugin.stopCasting()
            }

            reply.reply(response)
        }
    }

    /**
     * The speed is forwarded unchanged; failures on the receiver are not reflected in the reply.
     */
    inner class SetPlaybackSpeedHandler(
        private val plugin: CastPlugin,
    ) : BasicMessageChannel.MessageHandler<String> {
        override fun onMessage(message: String?, reply: BasicMessageChannel.Reply<String>) {
            val response = invokeWithFailuresHandled(
                message,
                PlaybackSpeedMessage.serializer(),
                Unit.serializer(),
            ) {
                plugin.setPlaybackSpeed(it)
            }

            reply.reply(response)
        }
    }

    /**
     * The message channels are registered first, then the shared CastContext is obtained with the
     * application context and handed to the dispatcher. The no-argument getSharedInstance calls
     * elsewhere rely on that shared instance.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        ChannelRegistrar(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)
            .also { it.registerChannels() }
            .also { channelRegistrar = it }
        CastEventDispatcher(
            CastContext.getSharedInstance(flutterPluginBinding.applicationContext),
            EventChannel(flutterPluginBinding.binaryMessenger, "com.wrestle-universe/cast/castEvent"),
            languageStore,
        ).also { castEventBridge = it }
    }

    /**
     * All traffic uses the message channels, so any method call is answered as not implemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }

    /**
     * Disposes the channels and the event dispatcher, and clears both fields so later callbacks,
     * such as loadQueue's, see null.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channelRegistrar?.dispose()
        channelRegistrar = null
        castEventBridge?.dispose()
        castEventBridge = null
    }

    /**
     * The binding is only stored; nothing else here depends on the order of attach calls.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    /**
     * A configuration change recreates the activity: its binding is dropped here and the new one
     * stored on reattaching.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    /**
     * Stores the recreated activity's binding, restoring showCastDialog after the configuration
     * change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activityBinding = null
    }

    /**
     * Ends the session whatever the stop result, so a failed stop still disconnects the receiver.
     */
    class SessionEndCallback(private val sessionManager: SessionManager) :
        ResultCallback<RemoteMediaClient.MediaChannelResult> {
        override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
            sessionManager.endCurrentSession(true)
        }
    }

    companion object
}

/**
 * Decodes [message], runs [block] on it and encodes the outcome as a JSON object holding either
 * "result" (the encoded return value) or "error" (message, code and details).
 * A decoding failure is not caught.
 */
private fun <T, R> invokeWithFailuresHandled(
    message: String?,
    requestSerializer: KSerializer<T>,
    responseSerializer: KSerializer<R>,
    block: (T) -> R,
): String {
    // Holds exactly one entry, "result" or "error", and becomes the reply's top-level object.
    val response = mutableMapOf<String, JsonElement>()
    // A null message gets a "channel-error" error and block never runs.
    if (message == null) {
        response["error"] = JsonObject(
            mapOf(
                "message" to JsonPrimitive("Message must not be null"),
                "code" to JsonPrimitive("channel-error"),
                "details" to JsonNull,
            ),
        )
    } else {
        // Throws straight out of the handler's onMessage, so no reply is sent for malformed JSON.
        val request = Json.decodeFromString(requestSerializer, message)
        // Any exception from block, including one thrown inside the Cast calls, is caught and
        // turned into an error entry.
        val outcome = runCatching { block(request) }
        val failure = outcome.exceptionOrNull()
        if (failure == null) {
            // The encoded value is stored as a string primitive, so Flutter must decode the
            // "result" text a second time to get the object.
            response["result"] = JsonPrimitive(Json.encodeToString(responseSerializer, outcome.getOrThrow()))
        } else {
            // The code is the exception's simple class name, such as IllegalStateException; a null
            // exception message becomes JSON null.
            response["error"] = JsonObject(
                mapOf(
                    "message" to JsonPrimitive(failure.message),
                    "code" to JsonPrimitive(failure.javaClass.simpleName),
                    "details" to JsonNull,
                ),
            )
        }
    }
    // Produces compact JSON, for example {"error":{"message":"Message must not be
    // null","code":"channel-error","details":null}} for a null message.
    return JsonObject(response).toString()
}
