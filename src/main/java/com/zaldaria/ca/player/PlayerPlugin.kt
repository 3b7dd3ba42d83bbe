/*
 * Connects a Flutter method channel to native video players, one per surface texture id.
 * PlayerPlugin follows the engine and activity lifecycle: it builds a PlayerInterface when
 * attached to the engine and hands it the current activity and context as they come and go.
 * ActivityInterface forwards user-leave hints to Dart over its own channel. PlayerInterface turns
 * each call name into a Method, creates a player on MAKE keyed by its texture id, and sends other
 * calls to the player found by "texture_id". All players share one handler/runnable pair that
 * polls the activity for picture-in-picture exit.
 */
package com.zaldaria.ca.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.LongSparseArray
import android.util.Rational
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry
import java.io.File

class PlayerPlugin: FlutterPlugin, ActivityAware {
  /**
   * Incoming call names are matched by uppercasing them, so "seek_to" becomes SEEK_TO; a name with
   * no matching constant is answered with notImplemented.
   */
  enum class Method {
    INIT,
    MAKE,
    DESTROY,
    PLAY,
    PAUSE,
    GET_POSITION,
    GET_TEXT_TRACKS,
    GET_AUDIO_TRACKS,
    GET_DURATION,
    GET_PRESENTATION_SIZE,
    GET_CURRENT_DATE,
    SEEK_TO,
    SET_VOLUME,
    SET_PLAYBACK_SPEED,
    SET_MAX_BITRATE,
    SET_MAX_RESOLUTION,
    SET_TEXT_TRACK,
    SET_AUDIO_TRACK,
    IS_PICTURE_IN_PICTURE_SUPPORTED,
    SET_PICTURE_IN_PICTURE_ENABLED,
    START_PICTURE_IN_PICTURE,
    STOP_PICTURE_IN_PICTURE,
    IS_PICTURE_IN_PICTURE_ACTIVE,
    SET_MEDIA_ACTIONS,
    SET_NOTIFICATION_DATA_SET,
  }

  companion object {
    private const val TAG = "PlayerPlugin"
    private const val BUNDLE_ID = "com.ca-irvine.player"
    private const val USER_LEAVE_HINT_CHANNEL_NAME = "com.ca-irvine.player/activity"
    /**
     * Both names end with a slash because makePlayer appends the texture id, so texture 3 gets its
     * own "videoEvents/3" and "mediaActionEvents/3" channels.
     */
    private const val EVENT_CHANNEL_NAME = "$BUNDLE_ID/videoEvents/"
    private const val MEDIA_ACTION_CHANNEL_NAME = "$BUNDLE_ID/mediaActionEvents/"
  }

  /**
   * Kept so that activity detach callbacks can fall back to the application context.
   */
  private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
  private var activityInterface: ActivityInterface? = null
  private var playerInterface: PlayerInterface? = null
  private var activityPluginBinding: ActivityPluginBinding? = null

  /**
   * Registered as a user-leave-hint listener only while an activity binding is attached; each hint
   * becomes an "onUserLeaveHint" call with no arguments.
   */
  class ActivityInterface(messenger: BinaryMessenger): PluginRegistry.UserLeaveHintListener {
    private val channel = MethodChannel(messenger, USER_LEAVE_HINT_CHANNEL_NAME)

    override fun onUserLeaveHint() {
      channel.invokeMethod(
        "onUserLeaveHint", null
      )
    }
  }
  class PlayerInterface(
    private val messenger: BinaryMessenger,
    private val registry: TextureRegistry,
    private val loader: FlutterLoader,
  ): MethodChannel.MethodCallHandler {
    /**
     * Registers this instance as the handler at construction, so calls can arrive as soon as it
     * exists; dispose unregisters it.
     */
    private val channel = MethodChannel(messenger, BUNDLE_ID).also { channel ->
      channel.setMethodCallHandler(this)
    }

    /**
     * Null while no activity is attached; the picture-in-picture calls and makePlayer fail or
     * report false in that case.
     */
    private var activity: Activity? = null
    /**
     * Holds the activity while one is attached and the application context otherwise; it is null
     * only after engine detach.
     */
    private var context: Context? = null
    /**
     * Keyed by texture id; entries are removed on DESTROY and cleared on INIT and dispose.
     */
    private var players: LongSparseArray<Player> = LongSparseArray()
    /**
     * Non-null only while a picture-in-picture poll is scheduled; the polling runnable ends itself
     * once this is cleared.
     */
    private var pictureInPictureRunnable: Runnable? = null
    private var pictureInPictureHandler: Handler? = null

    /**
     * Stops the polling listener and reports "not in picture-in-picture", then on API 31+ replaces
     * the params with default-built ones, dropping the aspect ratio and action list set by
     * enablePictureInPicture.
     */
    private fun disablePictureInPicture(player: Player, activity: Activity) {
      stopPictureInPicture(player)

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        activity.setPictureInPictureParams(
          PictureInPictureParams.Builder()
            .build()
        )
      }
    }

    /**
     * Reached only on API 31+; the aspect ratio is applied only when given, and the action list is
     * always set empty.
     */
    private fun enablePictureInPicture(activity: Activity, rational: Rational?) {
      val params = PictureInPictureParams.Builder().also { builder ->
        if (rational != null) {
          builder.setAspectRatio(rational)
        }

        builder.setActions(mutableListOf())
      }

      activity.setPictureInPictureParams(params.build())
    }

    /**
     * Needs API 26+ and the system feature; with no attached activity the null chain gives false.
     */
    private fun isPictureInPictureSupported(): Boolean =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      this.activity?.packageManager?.hasSystemFeature(
        PackageManager.FEATURE_PICTURE_IN_PICTURE
      ) ?: false

    /**
     * Checks context, activity, source_type and should_mix_with_others before the texture is
     * created, so those failures allocate nothing; every later failure releases the texture before
     * returning. On success the reply is the texture id.
     */
    private fun makePlayer(call: MethodCall, result: MethodChannel.Result) {
      val context = this.context

      if (context == null) {
        result.error("applicationError", "context is not found.", null)

        return
      }

      val activity = this.activity

      if (activity == null) {
        result.error("applicationError", "activity is not found.", null)

        return
      }

      val sourceTypeString = call.argument<String>("source_type")

      if (sourceTypeString == null) {
        result.error("decodingError", "source_type is not found or invalid source_type.", null)

        return
      }

      // valueOf throws for unknown names, which runCatching turns into null; for example "network"
      // gives NETWORK, while an unlisted value gives a decodingError.
      val sourceType = runCatching {
        PlayerSourceType.valueOf(sourceTypeString.uppercase())
      }.getOrNull()

      if (sourceType == null) {
        result.error("decodingError", "source_type is not found or invalid source_type.", null)

        return
      }

      val shouldMixWithOthers = call.argument<Boolean>("should_mix_with_others")

      if (shouldMixWithOthers == null) {
        result.error("decodingError", "asset is not found from ${call.arguments}", null)

        return
      }

      // Optional; null is passed on to the player unchanged.
      val startPosition = call.argument<Double>("start_position")
      // The texture id is also the player's key and the suffix of both event channel names.
      val textureEntry = registry.createSurfaceTexture()
      val id = textureEntry.id()
      val videoEventChannel = EventChannel(messenger, EVENT_CHANNEL_NAME + id)
      val mediaActionEventChannel = EventChannel(messenger, MEDIA_ACTION_CHANNEL_NAME + id)
      var uri: Uri
      var assetLoader: PlayerAssetLoader? = null

      when (sourceType) {
        PlayerSourceType.ASSET -> {
          val namePath = call.argument<String>("asset")

          if (namePath == null) {
            result.error("decodingError", "asset is not found from ${call.arguments}.", null)
            textureEntry.release()

            return
          }

          val package_ = call.argument<String>("package")
          // Without "package" the plain lookup key is used; with it, the asset is resolved inside
          // that package.
          val assetName = when (package_) {
            null -> loader.getLookupKeyForAsset(namePath)
            else -> loader.getLookupKeyForAsset(namePath, package_)
          }
          val assetUrl = "asset:///$assetName"

          uri = Uri.parse(assetUrl)
        }
        PlayerSourceType.FILE -> {
          val uriString = call.argument<String>("uri")

          if (uriString == null) {
            result.error("decodingError", "uri is not found from ${call.arguments}.", null)
            textureEntry.release()

            return
          }

          // FILE treats the "uri" argument as a filesystem path and wraps it in a file Uri.
          uri = Uri.fromFile(File(uriString))
        }
        PlayerSourceType.NETWORK -> {
          val uriString = call.argument<String>("uri")

          if (uriString == null) {
            result.error("decodingError", "uri is not found from ${call.arguments}.", null)
            textureEntry.release()

            return
          }

          // runCatching turns an exception from Uri.parse into the parseError branch below.
          val uri_ = runCatching {
            Uri.parse(uriString)
          }.getOrNull()

          if (uri_ == null) {
            result.error("parseError", "uri is not parsed from $uriString", null)
            textureEntry.release()

            return
          }

          uri = uri_

          // A loader is built only when "encryption_key" is a byte array and "scheme" is a string;
          // if either is missing or of another type, playback has no asset loader.
          val assetLoader_ = call.argument<Map<String, Any>>("asset_loader")
          val encryptionKey = assetLoader_?.get("encryption_key") as? ByteArray
          val scheme = assetLoader_?.get("scheme") as? String

          if (encryptionKey != null && scheme != null) {
            assetLoader = PlayerAssetLoader(encryptionKey, scheme)
          }
        }
      }

      // The player gets the application context, while the activity is passed separately.
      val player = Player(
        context = context.applicationContext,
        activity = activity,
        textureEntry = textureEntry,
        eventChannel = videoEventChannel,
        mediaActionChannel = mediaActionEventChannel,
        uri = uri,
        assetLoader = assetLoader,
        options = PlayerOptions(
          mixWithOthers = shouldMixWithOthers,
        ),
        startPosition = startPosition,
      )

      players.put(id, player)

      // Uses the interface's context, which is the activity when one is attached.
      player.configureMediaSession(context)

      result.success(id)
    }

    // Polls every 100 ms until the activity leaves picture-in-picture mode.
    private fun startPeriodicPictureInPictureListener(player: Player) {
      // Posts to the main looper, so every poll runs on the main thread.
      val handler = Handler(Looper.getMainLooper())
      lateinit var runnable: Runnable
      // The mode changes some time after the entry request, so "not active" counts as an exit only
      // once the mode has been seen active.
      var hasEntered = false

      runnable = Runnable {
        val isInPictureInPictureMode = this.activity?.isInPictureInPictureMode ?: false
        hasEntered = hasEntered || isInPictureInPictureMode

        // Also ends when the field has been cleared. Trace: poll 1 sees false (not yet entered)
        // and reposts; poll 2 sees true and sets hasEntered; a later false reports the exit and
        // stops.
        if ((hasEntered && !isInPictureInPictureMode) || pictureInPictureRunnable == null) {
          player.notifyPictureInPictureModeChanged(false)

          stopPeriodicPictureInPictureListener()
        } else {
          // Reposts whatever runnable the field holds; the null case was handled by the condition
          // above.
          handler.postDelayed(pictureInPictureRunnable!!, 100)
        }
      }

      // The first poll is queued, not run, so on the main thread, where method-call handlers run,
      // the fields below are set before it executes.
      handler.post(runnable)

      this.pictureInPictureHandler = handler
      this.pictureInPictureRunnable = runnable
    }

    /**
     * Enters with default params, reports true at once, then relies on polling to detect the exit.
     */
    private fun startPictureInPicture(player: Player, activity: Activity) {
      val params = PictureInPictureParams.Builder()

      activity.enterPictureInPictureMode(params.build())
      player.notifyPictureInPictureModeChanged(true)

      startPeriodicPictureInPictureListener(player)
    }

    /**
     * A null token removes every pending post on this handler, cancelling the next poll.
     */
    private fun stopPeriodicPictureInPictureListener() {
      this.pictureInPictureHandler?.removeCallbacksAndMessages(null)
      this.pictureInPictureHandler = null
      this.pictureInPictureRunnable = null
    }

    /**
     * Always reports false, whether or not picture-in-picture was active.
     */
    private fun stopPictureInPicture(player: Player) {
      stopPeriodicPictureInPictureListener()
      player.notifyPictureInPictureModeChanged(false)
    }

    fun dispose() {
      disposePlayers()

      channel.setMethodCallHandler(null)
    }

    /**
     * Disposes each player by index, then empties the map; the sparse array is not changed during
     * the loop.
     */
    fun disposePlayers() {
      val size = players.size()

      for (i in 0 until size) {
        players.valueAt(i).dispose()
      }

      players.clear()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
      val method = runCatching {
        Method.valueOf(call.method.uppercase())
      }.getOrNull()

      if (method == null) {
        result.notImplemented()

        return
      }

      when (method) {
        // Resets native state by disposing every existing player before acknowledging.
        Method.INIT -> {
          disposePlayers()
          result.success(null)
          return
        }
        Method.MAKE -> {
          makePlayer(call, result)
          return
        }
        Method.IS_PICTURE_IN_PICTURE_SUPPORTED -> {
          result.success(isPictureInPictureSupported())
          return
        }
        else -> {
          // Accepted as any Number because Dart integers can arrive as Integer or Long; converted
          // to the Long key used by the map.
          val textureId = (call.argument<Any>("texture_id") as? Number)?.toLong()

          if (textureId == null) {
            result.error("decodingError", "texture_id is not found or invalid source_type.", null)

            return
          }

          val player = this.players.get(textureId)

          if (player == null) {
            result.error(
              "textureNotFound",
              "Player does not initialized for textureId by ${call.arguments}.",
              null,
            )

            return
          }

          when (method) {
            // Stops the shared picture-in-picture listener and reports exit to this player,
            // whichever player started picture-in-picture.
            Method.DESTROY -> {
              player.dispose()
              players.remove(textureId)
              stopPictureInPicture(player)

              result.success(null)
            }
            Method.PLAY -> {
              player.play()

              result.success(null)
            }
            Method.PAUSE -> {
              player.pause()

              result.success(null)
            }
            Method.GET_POSITION -> {
              // Sends a buffering notification before reading the position, so each position poll
              // also refreshes buffering state.
              player.notifyBufferingUpdated()

              result.success(player.getPosition().toDouble())
            }
            Method.GET_TEXT_TRACKS -> {
              // Each track becomes a map of its format's label and language, and either value may
              // be null.
              val trackGroups = player.getTextTracks()
                .map { trackSet ->
                  return@map mapOf(
                    "display_name" to trackSet.format.label,
                    "language_tag" to trackSet.format.language,
                  )
                }

              result.success(trackGroups)
            }
            Method.GET_AUDIO_TRACKS -> {
              val trackGroups = player.getAudioTracks()
                .map { trackSet ->
                  return@map mapOf(
                    "display_name" to trackSet.format.label,
                    "language_tag" to trackSet.format.language,
                  )
                }

              result.success(trackGroups)
            }
            Method.GET_DURATION -> {
              result.success(player.getDuration().toDouble())
            }
            Method.GET_PRESENTATION_SIZE -> {
              val presentationSize = player.getPresentationSize()

              // Sent as a map with "width" and "height" keys taken from the player's presentation
              // size.
              val size = buildMap {
                put("width", presentationSize.width)
                put("height", presentationSize.height)
              }

              result.success(size)
            }
            Method.GET_CURRENT_DATE -> {
              result.success(player.getCurrentDate())
            }
            Method.SEEK_TO -> {
              val position = call.argument<Double>("position")

              if (position == null) {
                result.error("decodingError", "position is not found.", null)

                return
              }

              player.seekTo(position)

              result.success(null)
            }
            Method.SET_VOLUME -> {
              val volume = call.argument<Double>("volume")

              if (volume == null) {
                result.error("decodingError", "volume is not found.", null)

                return
              }

              player.setVolume(volume)

              result.success(null)
            }
            Method.SET_PLAYBACK_SPEED -> {
              val speed = call.argument<Double>("speed")

              if (speed == null) {
                result.error("decodingError", "speed is not found.", null)

                return
              }

              player.setPlaybackSpeed(speed)

              result.success(null)
            }
            Method.SET_MAX_BITRATE -> {
              // The argument may be null and is passed on as is; the same holds for the resolution
              // and renderer-index calls below.
              val bitrate = call.argument<Int>("bitrate")

              player.setMaxBitrate(bitrate)

              result.success(null)
            }
            Method.SET_MAX_RESOLUTION -> {
              val width = call.argument<Int>("width")
              val height = call.argument<Int>("height")

              player.setMaxResolution(width, height)

              result.success(null)
            }
            Method.SET_TEXT_TRACK -> {
              val rendererIndex = call.argument<Int>("renderer_index")

              player.setTextTrack(rendererIndex)

              result.success(null)
            }
            Method.SET_AUDIO_TRACK -> {
              val rendererIndex = call.argument<Int>("renderer_index")

              player.setAudioTrack(rendererIndex)

              result.success(null)
            }
            Method.SET_PICTURE_IN_PICTURE_ENABLED -> {
              val isEnabled = call.argument<Boolean>("is_enabled")
              val activity = this.activity

              if (isEnabled == null) {
                result.error("decodingError", "is_enabled is not found.", null)

                return
              }

              if (activity == null) {
                result.error("pictureInPictureFailed", "Activity is not found.", null)

                return
              }

              // Both values must decode as Int: {width: 16, height: 9} gives Rational(16, 9),
              // while a missing or non-Int value gives null and no ratio is set.
              val aspectRatio = call.argument<Map<String, Any>>("aspect_ratio")
              val width = aspectRatio?.get("width") as? Int
              val height = aspectRatio?.get("height") as? Int
              val aspectRatioRational = if (width != null && height != null) {
                Rational(width, height)
              } else {
                null
              }

              // Below API 31 enabling does nothing, yet the call still succeeds.
              if (isEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  enablePictureInPicture(activity, aspectRatioRational)
                }
              } else {
                disablePictureInPicture(player, activity)
              }

              result.success(null)
            }
            Method.START_PICTURE_IN_PICTURE -> {
              // Below API 26 the call is a no-op that still reports success.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val activity = this.activity

                if (activity == null) {
                  result.error("pictureInPictureFailed", "Activity is not found.", null)

                  return
                }

                startPictureInPicture(player, activity)
              }

              result.success(null)
            }
            Method.STOP_PICTURE_IN_PICTURE -> {
              stopPictureInPicture(player)

              result.success(null)
            }
            Method.IS_PICTURE_IN_PICTURE_ACTIVE -> {
              val isActive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.activity?.isInPictureInPictureMode ?: false
              } else {
                false
              }

              result.success(isActive)
            }
            // Acknowledged without doing anything.
            Method.SET_MEDIA_ACTIONS -> {
              result.success(null)
            }
            Method.SET_NOTIFICATION_DATA_SET -> {
              val context = this.context

              if (context == null) {
                result.error("applicationError", "context is not found.", null)

                return
              }

              val dataSetData = call.argument<Map<String, Any?>>("data_set")

              if (dataSetData == null) {
                result.error("decodingError", "data_set is not found.", null)

                return
              }

              // The notification is configured only on API 26+; on older versions the data set is
              // not parsed and success is still returned.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val dataSet = PlayerNotificationDataSet.from(dataSetData)

                player.configurePlayerNotification(context, dataSet)
              }

              result.success(null)
            }
            else -> {
              result.notImplemented()

              return
            }
          }
        }
      }
    }

    fun setActivity(activity: Activity?) {
      this.activity = activity
    }

    fun setContext(context: Context?) {
      this.context = context
    }
  }

  /**
   * Registers the leave-hint listener and passes the activity as both the activity and the
   * context.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityInterface?.let { binding.addOnUserLeaveHintListener(it) }

    activityPluginBinding = binding

    playerInterface?.setActivity(binding.activity)
    playerInterface?.setContext(binding.activity)
  }
  /**
   * Disposes any earlier interface before replacing it, which releases players from a previous
   * attachment; the context starts as the application context until an activity attaches.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    this.flutterPluginBinding = flutterPluginBinding

    playerInterface?.dispose()

    val messenger = flutterPluginBinding.binaryMessenger
    val registry = flutterPluginBinding.textureRegistry
    val loader = FlutterInjector.instance().flutterLoader()

    playerInterface = PlayerInterface(
      messenger = messenger,
      registry = registry,
      loader = loader,
    )

    playerInterface?.setContext(flutterPluginBinding.applicationContext)

    activityInterface = ActivityInterface(
      messenger = messenger,
    )
  }
  /**
   * Removes the listener from the stored binding before dropping it, then falls back to the
   * application context; players stay alive.
   */
  override fun onDetachedFromActivity() {
    this.activityInterface?.let { activityPluginBinding?.removeOnUserLeaveHintListener(it) }
    this.activityPluginBinding = null

    playerInterface?.setActivity(null)
    playerInterface?.setContext(flutterPluginBinding?.applicationContext)
  }
  /**
   * Same as a full activity detach; players survive the configuration change.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    this.activityInterface?.let { activityPluginBinding?.removeOnUserLeaveHintListener(it) }
    this.activityPluginBinding = null

    playerInterface?.setActivity(null)
    playerInterface?.setContext(flutterPluginBinding?.applicationContext)
  }
  /**
   * Releases all players and the channel handler before dropping every reference.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    playerInterface?.dispose()
    playerInterface?.setContext(null)
    playerInterface = null
    activityInterface = null
    flutterPluginBinding = null
  }
  /**
   * Repeats the attach steps with the new binding after a configuration change.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activityInterface?.let { binding.addOnUserLeaveHintListener(it) }

    activityPluginBinding = binding

    playerInterface?.setActivity(binding.activity)
    playerInterface?.setContext(binding.activity)
  }
}
