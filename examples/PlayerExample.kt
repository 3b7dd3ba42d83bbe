/*
 * Walks the player plug-in through its source kinds: HLS streams from the loopback MediaServer, a
 * local file, an app asset and an unrecognised type, all called over one method channel as Dart
 * would. Each make returns the texture id that later calls pass as texture_id and that names the
 * source's event channel, so listening opens right after make. Waits go through Device.runUntil
 * with a condition read from the plug-in or from collected events, and all events are printed only
 * at the end.
 */
package examples

import com.melmeto.fanbase.user.MainActivity
import com.zaldaria.ca.player.PlayerPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import support.ControllerWithMetadata
import support.Device
import support.MediaServer
import support.SessionWithMetadata
import java.io.File

/**
 * The engine's and Dart's part for the video player plug-in: it attaches the plug-in, calls its
 * methods on the media under src/test/assets (served on loopback) and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionWithMetadata::class, ControllerWithMetadata::class])
class PlayerExample {
    private val messenger = BinaryMessenger()

    /**
     * Sends the arguments as one map on the plug-in's method channel and prints the call with its
     * result; callers read .value from the returned result.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        messenger.invokeMethod("com.ca-irvine.player", method, mapOf(*arguments)).also { println("player: $method ${arguments.toMap()} -> $it") }

    @Test
    fun run() {
        Device.installDecoders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val activityBinding = ActivityPluginBinding(activity)
        PlayerPlugin().apply {
            onAttachedToEngine(FlutterPluginBinding(activity.applicationContext, messenger, FlutterRenderer()))
            onAttachedToActivity(activityBinding)
        }
        val server = MediaServer()
        call("init")
        val key = ByteArray(16) { it.toByte() }
        // The HLS source loads through an asset loader given a 16-byte key and the aeskey scheme.
        // The result's value is the texture id, read as Long.
        val hls = call("make", "source_type" to "network", "uri" to server.url("hls/master.m3u8"), "should_mix_with_others" to false,
            "asset_loader" to mapOf("encryption_key" to key, "scheme" to "aeskey")).value as Long
        val events = messenger.listen("com.ca-irvine.player/videoEvents/$hls")
        // The audio track list is polled until it is non-empty, so the track calls below see the
        // loaded list.
        Device.runUntil { (messenger.invokeMethod("com.ca-irvine.player", "get_audio_tracks", mapOf("texture_id" to hls)).value as List<*>).isNotEmpty() }
        call("get_audio_tracks", "texture_id" to hls)
        call("get_text_tracks", "texture_id" to hls)
        call("set_audio_track", "texture_id" to hls, "renderer_index" to 1)
        call("set_text_track", "texture_id" to hls, "renderer_index" to 0)
        call("play", "texture_id" to hls)
        // Playback is confirmed by a position above 0.0 before pause, so the position, duration
        // and date read afterwards come from a started stream.
        Device.runUntil { messenger.invokeMethod("com.ca-irvine.player", "get_position", mapOf("texture_id" to hls)).value as Double > 0.0 }
        call("pause", "texture_id" to hls)
        call("get_position", "texture_id" to hls)
        call("get_duration", "texture_id" to hls)
        call("get_current_date", "texture_id" to hls)
        call("get_presentation_size", "texture_id" to hls)
        call("seek_to", "texture_id" to hls, "position" to 500.0)
        call("set_volume", "texture_id" to hls, "volume" to 0.5)
        call("set_playback_speed", "texture_id" to hls, "speed" to 1.5)
        call("set_max_bitrate", "texture_id" to hls, "bitrate" to 500_000)
        call("set_max_resolution", "texture_id" to hls, "width" to 640, "height" to 360)
        // set_text_track is sent a second time, this time without renderer_index.
        call("set_text_track", "texture_id" to hls)
        println("player: server was asked for ${server.requests}")

        val subtitled = call("make", "source_type" to "network", "uri" to server.url("hls/subtitled.m3u8"), "should_mix_with_others" to false,
            "asset_loader" to mapOf("encryption_key" to key, "scheme" to "aeskey")).value as Long
        val cues = messenger.listen("com.ca-irvine.player/videoEvents/$subtitled")
        Device.runUntil { (messenger.invokeMethod("com.ca-irvine.player", "get_text_tracks", mapOf("texture_id" to subtitled)).value as List<*>).isNotEmpty() }
        call("set_text_track", "texture_id" to subtitled, "renderer_index" to 0)
        call("play", "texture_id" to subtitled)
        // The subtitled stream plays to its end, detected as an event whose status is "ended".
        Device.runUntil { cues.events.any { (it as Map<*, *>)["status"] == "ended" } }

        val clip = File(Device.assets, "flutter_assets/media/clip.mp4").absolutePath
        val file = call("make", "source_type" to "file", "uri" to clip, "should_mix_with_others" to true).value as Long
        // The picture-in-picture system feature is turned on before
        // is_picture_in_picture_supported is asked, so the reply reflects that feature.
        activity.packageManager.let { org.robolectric.Shadows.shadowOf(it).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true) }
        call("is_picture_in_picture_supported")
        call("set_picture_in_picture_enabled", "texture_id" to file, "is_enabled" to true, "aspect_ratio" to mapOf("width" to 16, "height" to 9))
        call("start_picture_in_picture", "texture_id" to file)
        call("is_picture_in_picture_active", "texture_id" to file)
        call("stop_picture_in_picture", "texture_id" to file)
        call("set_media_actions", "texture_id" to file, "actions" to listOf("play", "pause"))
        call("set_notification_data_set", "texture_id" to file, "data_set" to mapOf("title" to "Main event", "thumbnail_image_url" to server.url("thumbnail.png")))
        // After destroy, play is sent to the file's id and rewind to the HLS id, and the printed
        // replies show what the plug-in answers to each.
        call("destroy", "texture_id" to file)
        call("play", "texture_id" to file)
        call("rewind", "texture_id" to hls)

        val asset = call("make", "source_type" to "asset", "asset" to "media/tagged.aac", "should_mix_with_others" to false).value as Long
        val assetEvents = messenger.listen("com.ca-irvine.player/videoEvents/$asset")
        call("play", "texture_id" to asset)
        Device.runUntil { assetEvents.events.any { (it as Map<*, *>)["status"] == "ended" } }
        // A source_type other than network, file or asset, sent with no uri.
        call("make", "source_type" to "tape", "should_mix_with_others" to false)
        // The user-leave hint goes through the activity binding after all players are made. What
        // the plug-in called on the activity channel is printed below.
        activityBinding.onUserLeaveHint()

        println("player: events of the HLS stream: ${events.events}")
        println("player: events of the subtitled stream: ${cues.events}")
        println("player: events of the asset: ${assetEvents.events}")
        println("player: calls to Dart on the activity channel: ${messenger.callsToDart("com.ca-irvine.player/activity").map { it.method }}")
        server.close()
    }
}
