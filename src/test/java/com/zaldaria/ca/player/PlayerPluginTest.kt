/*
 * Drives the player plug-in under Robolectric through its method channel and the event channel of
 * each player. Decoders are installed first, and a local media server provides network sources.
 * Each make answers a texture id, counting from 0; later calls pass it as texture_id, and it names
 * that player's event channel. Tests wait with Device.runUntil for status, track and request
 * conditions instead of fixed delays. The server's request log shows what each player fetched.
 */
package com.zaldaria.ca.player

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.melmeto.fanbase.user.MainActivity
import com.zaldaria.ca.player.dataSource.LicenseKeyDataSource
import com.zaldaria.ca.player.dataSource.OnlineDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.Config
import support.ControllerWithMetadata
import support.Device
import support.SessionWithMetadata
import support.MediaServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerPluginTest {
    private val messenger = BinaryMessenger()
    /**
     * Serves network media, HLS playlists and segments, and logs each request's path.
     */
    private val server = MediaServer()
    private val plugin = PlayerPlugin()
    private lateinit var activity: MainActivity
    private lateinit var activityBinding: ActivityPluginBinding

    @Before
    fun attach() {
        // Installed before the activity and any player exist.
        Device.installDecoders()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activityBinding = ActivityPluginBinding(activity)
        plugin.onAttachedToEngine(FlutterPluginBinding(activity.applicationContext, messenger, FlutterRenderer()))
        plugin.onAttachedToActivity(activityBinding)
    }

    @After
    fun detach() {
        // Detaches with a new binding on the same messenger, then stops the server.
        plugin.onDetachedFromEngine(FlutterPluginBinding(activity.applicationContext, messenger, FlutterRenderer()))
        server.close()
    }

    /**
     * All arguments travel as one map, so each handler reads its arguments by key.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        messenger.invokeMethod("com.ca-irvine.player", method, mapOf(*arguments))

    /**
     * Adds should_mix_with_others false to every make. A caller's pair with the same key would
     * win, because in mapOf the later pair overrides the earlier one.
     */
    private fun make(vararg arguments: Pair<String, Any?>): Long =
        call("make", "should_mix_with_others" to false, *arguments).value as Long

    /**
     * Each player's events arrive on a channel named by its id.
     */
    private fun events(id: Long) = messenger.listen("com.ca-irvine.player/videoEvents/$id")

    /**
     * Events whose type key matches; every event body carries a type key.
     */
    private fun BinaryMessenger.EventStream.ofType(type: String) = events.map { it as Map<*, *> }.filter { it["type"] == type }

    private fun BinaryMessenger.EventStream.statuses() = ofType("updateStatus").map { it["status"] }

    /**
     * A network HLS player whose asset loader holds a 16-byte key and the scheme aeskey. Key URIs
     * with that scheme in the test playlists are answered locally instead of being fetched.
     */
    private fun encryptedHls(playlist: String) = make(
        "source_type" to "network",
        "uri" to server.url("hls/$playlist.m3u8"),
        "asset_loader" to mapOf("encryption_key" to ByteArray(16) { it.toByte() }, "scheme" to "aeskey"),
    )

    @Test
    fun `make plays asset, file and network sources and init disposes every player`() {
        val ids = listOf(
            make("source_type" to "asset", "asset" to "media/clip.mp4"),
            make("source_type" to "file", "uri" to File(Device.assets, "flutter_assets/media/clip.mp4").absolutePath),
            make("source_type" to "network", "uri" to server.url("flutter_assets/media/clip.mp4")),
        )
        // Ids count up from 0 in the order players are made.
        assertEquals(listOf(0L, 1L, 2L), ids)
        val streams = ids.map { events(it) }
        // All three source kinds must reach readyToPlay.
        Device.runUntil { streams.all { "readyToPlay" in it.statuses() } }

        // init answers null and removes every player: each id then answers textureNotFound and
        // every event stream is ended.
        assertEquals(null, call("init").value)
        ids.forEach { assertEquals("textureNotFound", call("play", "texture_id" to it).errorCode) }
        assertTrue(streams.all { it.isEnded })
    }

    @Test
    fun `make answers decodingError for a missing or invalid argument`() {
        val missing = listOf(
            mapOf("should_mix_with_others" to false),
            mapOf("source_type" to "tape", "should_mix_with_others" to false),
            mapOf("source_type" to "network", "uri" to "http://localhost/a.mp4"),
            mapOf("source_type" to "asset", "should_mix_with_others" to false),
            mapOf("source_type" to "file", "should_mix_with_others" to false),
            mapOf("source_type" to "network", "should_mix_with_others" to false),
        )
        // Each map either lacks an argument make needs or names an unknown source type; the
        // network case lacks should_mix_with_others.
        missing.forEach { assertEquals(it.toString(), "decodingError", messenger.invokeMethod("com.ca-irvine.player", "make", it).errorCode) }
        // play without texture_id fails to decode before any player is looked up.
        assertEquals("decodingError", call("play").errorCode)
    }

    @Test
    fun `an AES-128 HLS stream plays with the key served for the asset loader's scheme`() {
        val id = encryptedHls("master")
        val events = events(id)
        call("play", "texture_id" to id)
        // Waits for the 64 by 48 video size to be reported, which needs the segments to be
        // decrypted with the key.
        Device.runUntil { call("get_presentation_size", "texture_id" to id).value == mapOf("width" to 64, "height" to 48) }

        assertTrue("error" !in events.statuses())
        // No request path contains key, so the key came from the asset loader and not from the
        // server.
        assertTrue(server.requests.none { "key" in it })
        // The playlist's EXT-X-PROGRAM-DATE-TIME plus the position.
        assertTrue((call("get_current_date", "texture_id" to id).value as Long) >= 1767225600000)
    }

    @Test
    fun `play, pause and the position, duration, date and size answers`() {
        val id = make("source_type" to "asset", "asset" to "media/clip.mp4")
        val events = events(id)
        Device.runUntil { "readyToPlay" in events.statuses() }

        // play answers null on success.
        assertEquals(null, call("play", "texture_id" to id).value)
        Device.runUntil { "playing" in events.statuses() }
        call("pause", "texture_id" to id)
        // After the pause the status returns to readyToPlay.
        Device.runUntil { events.statuses().last() == "readyToPlay" }

        val position = call("get_position", "texture_id" to id).value as Double
        // The clip lasts about 2000 ms, so the position stays within it plus a margin.
        assertTrue(position in 0.0..2100.0)
        // A single buffered range that starts at 0 ms.
        val range = (events.ofType("bufferingUpdated").last()["ranges"] as List<*>).single() as List<*>
        assertEquals(0.0, range[0])
        assertTrue(range[1] as Double > 0.0)
        assertEquals(2000.0, call("get_duration", "texture_id" to id).value as Double, 50.0)
        // A progressive file carries no program date, so the current date is null.
        assertNull(call("get_current_date", "texture_id" to id).value)
        assertEquals(mapOf("width" to 64, "height" to 48), call("get_presentation_size", "texture_id" to id).value)
    }

    @Test
    fun `tracks are listed, and the selected ones load`() {
        val id = encryptedHls("master")
        // The master playlist offers two audio renditions; this waits until both are listed.
        Device.runUntil { (call("get_audio_tracks", "texture_id" to id).value as List<*>).size == 2 }

        assertEquals(
            listOf(mapOf("display_name" to "English", "language_tag" to "en"), mapOf("display_name" to "Japanese", "language_tag" to "ja")),
            call("get_audio_tracks", "texture_id" to id).value,
        )
        assertEquals(listOf(mapOf("display_name" to "English", "language_tag" to "en")), call("get_text_tracks", "texture_id" to id).value)
        // The default text track is not selected by itself.
        assertTrue(server.requests.none { it.endsWith("audio_ja.ts") || it.endsWith(".vtt") })

        // renderer_index picks by place in the lists above: 1 is the Japanese audio and 0 the
        // English text track.
        call("set_audio_track", "texture_id" to id, "renderer_index" to 1)
        call("set_text_track", "texture_id" to id, "renderer_index" to 0)
        Device.runUntil { server.requests.any { it.endsWith("audio_ja.ts") } && server.requests.any { it.endsWith(".vtt") } }
        // Without an index, set_text_track still answers null. The check below shows that
        // set_audio_track without one goes back to the default audio.
        assertEquals(null, call("set_text_track", "texture_id" to id).value)
        // Without an index the default audio loads again.
        val english = server.requests.count { it.endsWith("audio_en.ts") }
        // English segment requests are counted before the reset, so any new request shows the
        // switch back.
        call("set_audio_track", "texture_id" to id)
        Device.runUntil { server.requests.count { it.endsWith("audio_en.ts") } > english }
    }

    @Test
    fun `seek reports requesting then finished, and the other settings answer success`() {
        val id = make("source_type" to "asset", "asset" to "media/clip.mp4")
        val events = events(id)
        Device.runUntil { "readyToPlay" in events.statuses() }

        // 1500.9 becomes 1500 ms, since the fraction is dropped, as the position check shows.
        call("seek_to", "texture_id" to id, "position" to 1500.9)
        // Each seek sends requesting and then finished.
        Device.runUntil { events.ofType("updateSeekStatus").map { it["status"] }.takeLast(2) == listOf("requesting", "finished") }
        assertEquals(1500.0, call("get_position", "texture_id" to id).value)

        listOf(
            call("set_volume", "texture_id" to id, "volume" to 3.0),
            call("set_playback_speed", "texture_id" to id, "speed" to 2.0),
            call("set_max_bitrate", "texture_id" to id, "bitrate" to 100_000),
            call("set_max_resolution", "texture_id" to id, "width" to 32, "height" to 24),
            call("set_max_bitrate", "texture_id" to id),
        ).forEach { assertEquals(it.toString(), "success null", it.toString()) }
        // Without their value argument these fail to decode. Volume 3.0, speed 2.0 and a max
        // bitrate without one were all accepted above.
        listOf("seek_to", "set_volume", "set_playback_speed").forEach {
            assertEquals("decodingError", call(it, "texture_id" to id).errorCode)
        }
    }

    @Test
    fun `status events follow buffering, ready, playing, ended and error, with ID3 metadata and subtitle cues`() {
        // An AAC file with ID3 tags, played through to its end.
        val id = make("source_type" to "asset", "asset" to "media/tagged.aac")
        val events = events(id)
        call("play", "texture_id" to id)
        Device.runUntil { "ended" in events.statuses() }
        // Leaving readyToPlay aside, the distinct statuses come in the order buffering, playing,
        // ended.
        assertEquals(listOf("buffering", "playing", "ended"), events.statuses().distinct().filter { it != "readyToPlay" })
        assertTrue(events.ofType("bufferingUpdated").isNotEmpty())
        // ID3 text frames arrive as a key and a value, here the TIT2 frame.
        assertTrue(events.ofType("id3TextMetadataOutput").any { it["key"] == "TIT2" && it["value"] == "Opening" })

        val subtitled = encryptedHls("subtitled")
        val cues = events(subtitled)
        Device.runUntil { (call("get_text_tracks", "texture_id" to subtitled).value as List<*>).isNotEmpty() }
        // Text track 0 is selected before play, so the cues are sent while the stream plays.
        call("set_text_track", "texture_id" to subtitled, "renderer_index" to 0)
        call("play", "texture_id" to subtitled)
        Device.runUntil { "ended" in cues.statuses() }
        // Each cue arrives as its own event carrying its text.
        assertEquals(listOf("Hello", "World"), cues.ofType("subtitleOutput").map { it["text"] })

        val missing = events(make("source_type" to "network", "uri" to server.url("missing.mp4")))
        // The server does not have this file, so the player reaches the error status; the error
        // text begins with the HTTP status error code name.
        Device.runUntil { "error" in missing.statuses() }
        assertTrue(missing.ofType("updateStatus").any { (it["error"] as? String)?.startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS") == true })
    }

    @Test
    fun `picture-in-picture starts, reports its end and stops`() {
        val id = make("source_type" to "asset", "asset" to "media/clip.mp4")
        val events = events(id)
        // Support follows the package manager's picture-in-picture feature.
        assertEquals(false, call("is_picture_in_picture_supported").value)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        assertEquals(true, call("is_picture_in_picture_supported").value)

        val aspectRatio = mapOf("width" to 16, "height" to 9)
        // The aspect ratio travels as integer width and height.
        assertEquals(null, call("set_picture_in_picture_enabled", "texture_id" to id, "is_enabled" to true, "aspect_ratio" to aspectRatio).value)
        call("start_picture_in_picture", "texture_id" to id)
        // The system enters the mode some time after the request; polls before that see no exit.
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // No stop event is sent while the mode was being entered and then held.
        assertTrue(events.ofType("stopPictureInPicture").isEmpty())
        assertEquals(true, call("is_picture_in_picture_active", "texture_id" to id).value)
        // The system takes the activity out of picture-in-picture; the plug-in's polling sees it.
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false)
        // Polling notices the exit and sends stopPictureInPicture.
        Device.runUntil { events.ofType("stopPictureInPicture").isNotEmpty() }
        // Exactly one start and one stop, in that order.
        assertEquals(listOf("startPictureInPicture", "stopPictureInPicture"), events.events.map { (it as Map<*, *>)["type"] }.filter { "PictureInPicture" in it as String })

        call("stop_picture_in_picture", "texture_id" to id)
        // After stop_picture_in_picture the player no longer reports the mode as active.
        assertEquals(false, call("is_picture_in_picture_active", "texture_id" to id).value)
        // Without is_enabled the call fails to decode.
        assertEquals("decodingError", call("set_picture_in_picture_enabled", "texture_id" to id).errorCode)
    }

    /**
     * The shadows are configured so that metadata set on the media session can be read back
     * through a controller.
     */
    @Test
    @Config(shadows = [SessionWithMetadata::class, ControllerWithMetadata::class])
    fun `notification data set, media actions, destroy and unknown methods`() {
        val id = make("source_type" to "asset", "asset" to "media/clip.mp4")
        val events = events(id)
        // set_media_actions answers null.
        assertEquals(null, call("set_media_actions", "texture_id" to id).value)
        val dataSet = mapOf("title" to "Main event", "thumbnail_image_url" to server.url("thumbnail.png"))
        // The thumbnail comes from the local server; the notification's album art is that image,
        // 24 pixels wide.
        assertEquals(null, call("set_notification_data_set", "texture_id" to id, "data_set" to dataSet).value)

        val notifications = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        Device.runUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        // The notification carries the media session token, through which a controller reads the
        // session's metadata.
        val token = notification.extras.getParcelable<android.media.session.MediaSession.Token>(NotificationCompat.EXTRA_MEDIA_SESSION)
        val controller = MediaControllerCompat(activity, MediaSessionCompat.Token.fromToken(token))
        assertEquals("Main event", controller.metadata.getString("android.media.metadata.TITLE"))
        assertEquals(24, controller.metadata.getBitmap("android.media.metadata.ALBUM_ART").width)

        // destroy removes the player: later calls answer textureNotFound, its stream ends, and its
        // notification goes away.
        assertEquals(null, call("destroy", "texture_id" to id).value)
        assertEquals("textureNotFound", call("get_position", "texture_id" to id).errorCode)
        assertTrue(events.isEnded)
        assertTrue(notifications.allNotifications.isEmpty())
        // An unknown method name answers not-implemented.
        assertTrue(call("rewind", "texture_id" to id).isNotImplemented)
    }

    @Test
    fun `the activity's user-leave hint reaches Dart`() {
        // Forwarded to Dart as a call named onUserLeaveHint on the activity channel.
        activityBinding.onUserLeaveHint()
        assertEquals(listOf("onUserLeaveHint"), messenger.callsToDart("com.ca-irvine.player/activity").map { it.method })
    }

    @Test
    fun `the key source walks the key, and only the asset loader's scheme reaches it`() {
        val key = ByteArray(16) { it.toByte() }
        val keySource = LicenseKeyDataSource(key, true)
        // open reports the key's length, 16.
        assertEquals(16L, keySource.open(DataSpec(Uri.parse("aeskey://key"))))
        val target = ByteArray(16)
        // Worked trace: reads return 10, then the remaining 6 of a 10-byte request, then -1 at the
        // end, by which point target holds the whole key.
        assertEquals(listOf(10, 6, -1), listOf(keySource.read(target, 0, 10), keySource.read(target, 10, 10), keySource.read(target, 0, 10)))
        assertTrue(key.contentEquals(target))

        // The factory pairs an HTTP source with the key source under aeskey. An aeskey URI is
        // routed to the key source, so open answers 16 and uri gives back the requested URI.
        val online = OnlineDataSourceFactory(DefaultHttpDataSource.Factory(), { LicenseKeyDataSource(key, true) }, "aeskey").createDataSource()
        assertEquals(16L, online.open(DataSpec(Uri.parse("aeskey://key"))))
        assertEquals(Uri.parse("aeskey://key"), online.uri)
    }

    @Test
    fun `player states map to statuses, idle being a failure to play to the end`() {
        // PlayerStatus.of takes a flag and a state numbered like Player's constants: 1 idle, 2
        // buffering, 3 ready, 4 ended. Idle with the flag set is a failure to play to the end, and
        // ready splits on the flag into Playing and ReadyToPlay. State 0 matches none of these and
        // gives Unknown.
        assertEquals(PlayerStatus.Error(PlayerError.FailedToPlayToEndTime), PlayerStatus.of(true, 1))
        assertEquals(PlayerStatus.Buffering, PlayerStatus.of(true, 2))
        assertEquals(PlayerStatus.ReadyToPlay, PlayerStatus.of(false, 3))
        assertEquals(PlayerStatus.Playing, PlayerStatus.of(true, 3))
        assertEquals(PlayerStatus.Ended, PlayerStatus.of(false, 4))
        assertEquals(PlayerStatus.Unknown, PlayerStatus.of(true, 0))
        // The error status sends FailedToPlayToEndTime's message in the error key.
        assertEquals(
            mapOf("type" to "updateStatus", "status" to "error", "error" to "failedToPlayToEndTime"),
            PlayerEvent.UpdateStatus(PlayerStatus.of(true, 1)).body,
        )
    }
}
