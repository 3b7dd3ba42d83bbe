/*
 * Drives the cast plug-in under Robolectric through its per-method message channels. Each call
 * sends JSON and reads back a JSON reply whose result or error key holds the answer. Every test
 * starts from a fresh cast context, attaches the plug-in to the engine and an activity, and
 * listens on the cast event stream. A device given three playable media and audio languages lets
 * tests discover it, start a session and load queues. Advancing the main looper moves playback
 * time, and the position checks use those advances as worked numbers.
 */
package app.cast

import android.content.ContextWrapper
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.app.MediaRouteControllerDialog
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastContext
import com.melmeto.fanbase.user.MainActivity
import com.zalberio.bunkyo.cast.message.CastMediaQueueItem
import com.zalberio.bunkyo.cast.message.StreamType
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CastPluginTest {
    /**
     * Carries both the method channel messages and the event stream the tests listen to.
     */
    private val messenger = BinaryMessenger()
    private val plugin = CastPlugin()
    /**
     * Run through its lifecycle to resumed, so the plug-in has a live activity to show dialogs on.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val binding = FlutterPluginBinding(activity.applicationContext, messenger, FlutterRenderer())
    /**
     * Loads succeed only for these three URLs, which is what makes the unknown.mp4 load fail. The
     * numbers are durations in milliseconds: position answers report 60000 for main.mp4. From the
     * answers below, the language call makes en active and offers en and ja.
     */
    private val device = CastDevice("receiver-1", "Living Room TV")
        .addPlayableMedia("https://media.test/opening.mp4", 30_000)
        .addPlayableMedia("https://media.test/main.mp4", 60_000)
        .addPlayableMedia("https://media.test/live.m3u8", 60_000)
        .setAudioLanguages("en", "en", "ja")
    private lateinit var castContext: CastContext
    private lateinit var events: BinaryMessenger.EventStream

    @Before
    fun attach() {
        // Clears the static shared instance before the plug-in attaches, so this test's context
        // starts with no devices or sessions from an earlier test.
        ReflectionHelpers.setStaticField(CastContext::class.java, "instance", null)
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        castContext = CastContext.getSharedInstance()!!
        // Subscribed before any test step, so the event list holds everything sent from here on.
        events = messenger.listen("com.wrestle-universe/cast/castEvent")
    }

    /**
     * Sends the message on the method's own channel and parses the reply. The message may be null
     * so that one test can check the channel's null error.
     */
    private fun reply(method: CastMethod, message: String? = "{}"): JSONObject =
        JSONObject(messenger.send("com.wrestle-universe.CastMessageChannel.${method.value}", message))

    /**
     * Only for calls expected to succeed: getString throws when the reply holds an error key
     * instead of result.
     */
    private fun result(method: CastMethod, message: String = "{}") = reply(method, message).getString("result")

    /**
     * Runs the main-looper tasks due within millis while advancing the clock; cast playback time
     * moves with this clock.
     */
    private fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)

    /**
     * The event key of each map on the stream, in the order sent.
     */
    private fun eventNames() = events.events.map { (it as Map<*, *>)["event"] }

    /**
     * Builds one queue item's JSON. The image URL and customData are derived from the title, and
     * customData is itself a JSON string escaped inside the item. streamType defaults to 1; the
     * live item passes 2.
     */
    private fun item(url: String, title: String, streamType: Int = 1) =
        """{"contentUrl":"$url","contentType":"video/mp4","streamType":$streamType,"title":"$title","subTitle":"Round 1",""" +
            """"imageUrl":"https://media.test/$title.png","customData":"{\"bout\":\"$title\"}"}"""

    /**
     * Makes the device discoverable, connects to it, and drains the looper so session callbacks
     * have run before the test goes on.
     */
    private fun startSession() {
        castContext.addDevice(device)
        castContext.sessionManager.startSession(device)
        idle()
    }

    /**
     * Loads the items with startIndex and a play position in milliseconds, then drains the looper.
     * A load that answers an error throws here through result.
     */
    private fun loadQueue(vararg items: String, startIndex: Int = 0, position: Long = 5_000) {
        result(CastMethod.QUEUE_LOAD, """{"queue":[${items.joinToString(",")}],"startIndex":$startIndex,"playPosition":$position,"customData":null}""")
        idle()
    }

    @Test
    fun `device state and device before and after discovery and a session`() {
        // Cast state goes 1 before any device, 2 once one is added, and 4 once a session runs. The
        // device name and id stay null until connected.
        assertEquals("""{"castState":1}""", result(CastMethod.GET_CAST_DEVICE_STATE))
        assertEquals("""{"name":null,"id":null}""", result(CastMethod.GET_CAST_DEVICE))
        castContext.addDevice(device)
        assertEquals("""{"castState":2}""", result(CastMethod.GET_CAST_DEVICE_STATE))
        castContext.sessionManager.startSession(device)
        assertEquals("""{"castState":4}""", result(CastMethod.GET_CAST_DEVICE_STATE))
        assertEquals("""{"name":"Living Room TV","id":"receiver-1"}""", result(CastMethod.GET_CAST_DEVICE))
    }

    @Test
    fun `the cast dialog is the chooser without a session and the controller with one`() {
        // Without a session the dialog shown is the device chooser.
        result(CastMethod.SHOW_CAST_DIALOG)
        assertTrue(ShadowDialog.getLatestDialog() is MediaRouteChooserDialog)
        startSession()
        result(CastMethod.SHOW_CAST_DIALOG)
        assertTrue(ShadowDialog.getLatestDialog() is MediaRouteControllerDialog)
        // After a rotation the dialog is shown on the new activity.
        val rotated = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Detaching and reattaching mimics a configuration change: the plug-in lets go of the old
        // activity and takes the rotated one.
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(rotated))
        result(CastMethod.SHOW_CAST_DIALOG)
        // Walks the dialog context's wrapper chain down to its base contexts, to find the rotated
        // activity under any wrapping.
        assertTrue(generateSequence(ShadowDialog.getLatestDialog().context) { (it as? ContextWrapper)?.baseContext }.any { it === rotated })
        // Dialogs shown so far; the two calls below must add none.
        val shown = ShadowDialog.getShownDialogs().size

        // In picture-in-picture the dialog call shows nothing. After the activity detaches the
        // call still answers an empty result rather than failing.
        rotated.enterPictureInPictureMode(android.app.PictureInPictureParams.Builder().build())
        result(CastMethod.SHOW_CAST_DIALOG)
        plugin.onDetachedFromActivity()
        assertEquals("{}", result(CastMethod.SHOW_CAST_DIALOG))
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun `a queue loads with its items' data, and a load that fails stops the cast`() {
        startSession()
        // startIndex 1 makes the second item, main, current, which the session info and position
        // below check.
        loadQueue(item("https://media.test/opening.mp4", "opening"), item("https://media.test/main.mp4", "main"), startIndex = 1)

        val info = JSONObject(result(CastMethod.GET_MEDIA_SESSION_INFO))
        // Right after the load the session state reads 1 and the player state 2. Later tests see 3
        // after a pause and session state 0 after a stop.
        assertEquals(1, info.getInt("sessionState"))
        assertEquals(2, info.getInt("playerState"))
        val queueItem = info.getJSONObject("queueItem")
        // Each field comes back as the item sent it: customData as its unescaped JSON text and
        // streamType as a string.
        assertEquals(listOf("https://media.test/main.mp4", "main", "Round 1", "https://media.test/main.png", """{"bout":"main"}""", "1"),
            listOf("contentUrl", "title", "subTitle", "imageUrl", "customData", "streamType").map { queueItem.getString(it) })
        // No looper time has passed since the load, so the position is still the requested 5000
        // ms.
        assertEquals(5_000.0, JSONObject(result(CastMethod.GET_POSITION)).getDouble("position"), 0.0)

        // The device has no media at this URL, so the load fails and castEmergencyStopped becomes
        // the latest event.
        loadQueue(item("https://media.test/unknown.mp4", "unknown"))
        assertEquals("castEmergencyStopped", eventNames().last())
    }

    @Test
    fun `playback controls, positions and stopping the cast`() {
        startSession()
        loadQueue(item("https://media.test/main.mp4", "main"))
        idle(2_000)
        // Worked number: play started at 5000 ms and ran 2000 ms at speed 1, giving 7000. The
        // duration is the 60000 given to the device.
        assertEquals("""{"position":7000.0,"duration":60000.0}""", result(CastMethod.GET_POSITION))

        result(CastMethod.SET_PLAYBACK_SPEED, """{"playbackSpeed":2.0}""")
        idle(1_000)
        result(CastMethod.PAUSE)
        idle(1_000)
        // At speed 2.0 one second adds 2000 ms, giving 9000; the second after the pause adds
        // nothing.
        assertEquals("""{"position":9000.0,"duration":60000.0}""", result(CastMethod.GET_POSITION))
        assertEquals(3, JSONObject(result(CastMethod.GET_MEDIA_SESSION_INFO)).getInt("playerState"))

        result(CastMethod.SEEK, """{"position":20000.0,"duration":null}""")
        result(CastMethod.PLAY)
        idle(500)
        // The seek lands at 20000, and 500 ms at the earlier speed 2.0 adds 1000, giving 21000.
        // The speed therefore survives both the pause and the seek.
        assertEquals("""{"position":21000.0,"duration":60000.0}""", result(CastMethod.GET_POSITION))

        // Loading again replaces the queue. For this live item the duration follows elapsed time
        // instead of the device's 60000: after 10000 ms from position 0 it reads 10000.
        loadQueue(item("https://media.test/live.m3u8", "live", streamType = 2), position = 0)
        idle(10_000)
        assertEquals(10_000.0, JSONObject(result(CastMethod.GET_POSITION)).getDouble("duration"), 0.0)

        result(CastMethod.STOP_CASTING)
        idle()
        // Stopping ends the session, so the cast state falls back to the 2 seen after discovery.
        // Position and duration then read zero and the session state 0.
        assertEquals(2, castContext.castState)
        assertEquals("""{"position":0.0,"duration":0.0}""", result(CastMethod.GET_POSITION))
        assertEquals(0, JSONObject(result(CastMethod.GET_MEDIA_SESSION_INFO)).getInt("sessionState"))
    }

    @Test
    fun `audio languages come from the receiver, and a change goes to it unless blank`() {
        // With no session there are no languages and no active one.
        assertEquals("""{"languages":[],"activeLanguage":null}""", result(CastMethod.GET_AUDIO_LANGUAGES))
        startSession()
        assertEquals("""{"languages":["en","ja"],"activeLanguage":"en"}""", result(CastMethod.GET_AUDIO_LANGUAGES))

        // A whitespace-only language is not sent on, so the device keeps en.
        result(CastMethod.SET_AUDIO_LANGUAGE, """{"language":"  "}""")
        idle()
        assertEquals("en", device.activeAudioLanguage)
        result(CastMethod.SET_AUDIO_LANGUAGE, """{"language":"ja"}""")
        idle()
        assertEquals("""{"languages":["en","ja"],"activeLanguage":"ja"}""", result(CastMethod.GET_AUDIO_LANGUAGES))
    }

    @Test
    fun `the event stream carries state, session, player and item changes and ends on detach`() {
        startSession()
        loadQueue(item("https://media.test/opening.mp4", "opening"), item("https://media.test/main.mp4", "main"), position = 29_000)
        idle(1_500)
        // Detaching from the engine ends the event stream and unregisters the channels, so the
        // later play gets no reply at all.
        plugin.onDetachedFromEngine(binding)

        // Grouped by event name, so each kind's order can be checked apart from how the kinds
        // interleave.
        val byName = events.events.map { it as Map<*, *> }.groupBy { it["event"] }
        // Device state passes 2, 3 and 4 while the session starts.
        assertEquals(listOf(2, 3, 4), byName["castDeviceStateChanged"]!!.map { it["deviceState"] })
        assertEquals(listOf(1), byName["castSessionStateChanged"]!!.map { it["sessionState"] })
        assertEquals(listOf(5, 2), byName["castPlayerStateChanged"]!!.map { it["playerState"] })
        // Worked number: position 29000 of the 30000 ms opening leaves 1000 ms. The 1500 ms idle
        // therefore runs past it into main, and a second item change is sent.
        assertEquals(listOf("opening", "main"), byName["castMediaQueueItemChanged"]!!.map { it["title"] })
        assertTrue(events.isEnded)
        assertNull(messenger.send("com.wrestle-universe.CastMessageChannel.play", "{}"))
    }

    @Test
    fun `a null message answers the channel error and a failing call an error reply`() {
        // A null message is refused before any call is made, with the channel-error code and its
        // message.
        val channelError = reply(CastMethod.PLAY, null).getJSONObject("error")
        assertEquals("channel-error", channelError.getString("code"))
        assertEquals("Message must not be null", channelError.getString("message"))

        startSession()
        // startIndex 3 points past a one-item queue, and the reply's error code is the exception's
        // simple class name.
        val error = reply(CastMethod.QUEUE_LOAD, """{"queue":[${item("https://media.test/main.mp4", "main")}],"startIndex":3,"playPosition":null,"customData":null}""")
        assertEquals("IllegalArgumentException", error.getJSONObject("error").getString("code"))
        // A failed call leaves the channel working: play still answers an empty result.
        assertEquals("{}", reply(CastMethod.PLAY).getString("result"))
    }

    @Test
    fun `player states map to the session state, and an item without data maps to defaults`() {
        startSession()
        // Taken directly so the test can stop playback without going through the plug-in.
        val client = castContext.sessionManager.currentCastSession.remoteMediaClient
        loadQueue(item("https://media.test/main.mp4", "main"))
        assertEquals(1, JSONObject(result(CastMethod.GET_MEDIA_SESSION_INFO)).getInt("sessionState"))
        client.stop()
        // Stopping the player outside the plug-in turns the session state the plug-in reports to
        // 0.
        assertEquals(0, JSONObject(result(CastMethod.GET_MEDIA_SESSION_INFO)).getInt("sessionState"))

        // An item built from only a content URL maps to empty strings for contentType and title, 0
        // for streamType, and null for the rest.
        val bare = MediaQueueItem.Builder(MediaInfo.Builder("https://media.test/bare.mp4").build()).build()
        assertEquals(
            hashMapOf("event" to "castMediaQueueItemChanged", "contentUrl" to "https://media.test/bare.mp4", "contentType" to "",
                "streamType" to 0, "title" to "", "subTitle" to null, "imageUrl" to null, "customData" to null),
            CastEventMapper.toHashMap(CastEvent.QueueItemEvent(bare)),
        )
        // A stream type value outside the known ones maps to INVALID instead of throwing.
        assertEquals(StreamType.INVALID, StreamType.fromValue(7))
        // customData that is not valid JSON gives a null customDataJson rather than an exception.
        assertNull(CastMediaQueueItem("u", "t", 1, "x", null, null, "{not json").customDataJson)
    }
}
