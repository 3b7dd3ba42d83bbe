/*
 * Drives the cast plug-in through one shared messenger as the engine and Dart would. After
 * attaching, every call goes out through send, and each change is bracketed by queries before and
 * after it. The collected events are read only after the engine detach at the end.
 */
package examples

import app.cast.CastPlugin
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastContext
import com.melmeto.fanbase.user.MainActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The engine's and Dart's part for the cast plug-in: it attaches the plug-in, brings up the
 * stand-in cast device, sends a message on each channel, and prints the replies and the events.
 */
@RunWith(RobolectricTestRunner::class)
class CastExample {
    private val messenger = BinaryMessenger()

    /**
     * The channel name is a shared prefix plus the method value, one channel per call as in
     * CastMethod. "{}" is the request of a call without arguments. Idling the main looper runs the
     * work the handler posted before the reply is printed.
     */
    private fun send(method: String, message: String? = "{}") {
        val reply = messenger.send("com.wrestle-universe.CastMessageChannel.$method", message)
        ShadowLooper.idleMainLooper()
        println("cast: $method $message -> $reply")
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val plugin = CastPlugin()
        val binding = FlutterPluginBinding(activity.applicationContext, messenger, FlutterRenderer())
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        val events = messenger.listen("com.wrestle-universe/cast/castEvent")

        send("getCastDeviceState")
        send("showCastDialog")
        println("cast: dialog shown: ${ShadowDialog.getLatestDialog()?.javaClass?.simpleName}")
        val device = CastDevice("receiver-1", "Living Room TV")
            .addPlayableMedia("https://media.test/opening.mp4", 30_000)
            .addPlayableMedia("https://media.test/main.mp4", 60_000)
            .setAudioLanguages("en", "en", "ja")
        // The session is started directly on the shared CastContext, not through the plug-in. The
        // looper is then idled so the session callbacks have run before the next query.
        val castContext = CastContext.getSharedInstance()!!
        castContext.addDevice(device)
        castContext.sessionManager.startSession(device)
        ShadowLooper.idleMainLooper()
        send("getCastDeviceState")
        send("getCastDevice")
        send("showCastDialog")
        println("cast: dialog shown: ${ShadowDialog.getLatestDialog()?.javaClass?.simpleName}")

        val item = { name: String ->
            """{"contentUrl":"https://media.test/$name.mp4","contentType":"video/mp4","streamType":1,"title":"$name",""" +
                """"subTitle":"Round 1","imageUrl":"https://media.test/$name.png","customData":"{\"bout\":\"$name\"}"}"""
        }
        // streamType 1 reads as StreamType.BUFFERED through StreamType.fromValue. customData is a
        // JSON string nested inside the JSON, hence the escaped quotes.
        send("queueLoad", """{"queue":[${item("opening")},${item("main")}],"startIndex":0,"playPosition":25000,"customData":null}""")
        // Moves the main looper's clock six seconds on, so timed work posted by the load runs
        // before the session is queried.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        send("getMediaSessionInfo")
        send("getPosition")
        send("pause")
        send("seek", """{"position":10000.0,"duration":null}""")
        send("setPlaybackSpeed", """{"playbackSpeed":1.5}""")
        send("play")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        send("getPosition")
        send("getAudioLanguages")
        send("setAudioLanguage", """{"language":"ja"}""")
        send("getAudioLanguages")
        // This item's URL is not among the device's playable media, and play follows with a null
        // message instead of "{}".
        send("queueLoad", """{"queue":[${item("unknown")}],"startIndex":0,"playPosition":null,"customData":null}""")
        send("play", null)
        send("stopCasting")
        send("getCastDeviceState")
        plugin.onDetachedFromEngine(binding)

        events.events.forEach { println("cast: event $it") }
        println("cast: event stream ended: ${events.isEnded}")
    }
}
