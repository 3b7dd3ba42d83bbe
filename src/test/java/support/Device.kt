/*
 * Gives tests a media device inside Robolectric. It registers fake H.264 and AAC decoders in the
 * shadow codec list and the codec shadow. It provides a loop that advances the paused main looper
 * until a condition holds. MediaServer is an HTTP server on loopback that serves files from the
 * test assets and records each request path. Tests install the decoders before playing and poll
 * with runUntil while the server answers on its own thread.
 */
package support

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The device's and the network's part, for the tests and the examples: decoders that Robolectric's
 * MediaCodec shadow runs, a clock that moves, and media served on loopback.
 */
object Device {
    /**
     * This is a relative path, so tests must run with the module directory as the working
     * directory.
     */
    val assets = File("src/test/assets")

    /** H.264 and AAC decoders, so that tracks of those formats count as supported and play. */
    fun installDecoders() {
        decoder("video/avc", CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
        decoder("audio/mp4a-latm", CodecProfileLevel.AACObjectLC)
    }

    private fun decoder(mimeType: String, vararg profiles: Int) {
        val name = "test.decoder.$mimeType"
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mimeType) })
            .setIsEncoder(false)
            .setProfileLevels(profiles.map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel52 } }.toTypedArray())
            .apply { if (mimeType.startsWith("video")) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
        // Input and output buffers hold 100000 bytes each; the codec copies each input buffer to
        // its output, so the decoder passes bytes through undecoded.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
    }

    /** Runs the main looper and the clock until [condition] holds; fails after [timeoutMs] of real time. */
    fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The condition is tested before the deadline, so one that holds late still returns;
            // otherwise check throws IllegalStateException with "timed out".
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each pass advances the looper's clock by 10 ms and runs what falls due, so simulated
            // time can outrun real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
    }
}

/** Serves the files under [root] on loopback and records the paths asked for. */
class MediaServer(private val root: File = Device.assets) : AutoCloseable {
    /**
     * Paths are appended on the server's thread while the test reads the list.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path
            // A request for /clips/a.mp4 maps to root/clips/a.mp4.
            val file = File(root, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { it.write(file.readBytes()) }
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://${server.address.hostString}:${server.address.port}/$path"

    override fun close() = server.stop(0)
}
