/*
 * Robolectric shadows that carry metadata from a session to its controllers. The session shadow
 * stores each setMetadata call in a shared map keyed by session token, and the controller shadow
 * reads from that map by its own session token.
 */
package support

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession

/**
 * The device's media session service, which Robolectric leaves out: a controller reads the metadata
 * that its session set. Use both shadows with @Config(shadows = [...]).
 */
@Implements(MediaSession::class)
class SessionWithMetadata : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        metadataBySession[session.sessionToken] = metadata
    }

    companion object {
        /**
         * The map is shared by all sessions and never cleared here, so entries outlive the test
         * that made them.
         */
        val metadataBySession = mutableMapOf<MediaSession.Token, MediaMetadata?>()
    }
}

@Implements(MediaController::class)
class ControllerWithMetadata : ShadowMediaController() {
    @RealObject
    private lateinit var controller: MediaController

    @Implementation
    override fun getMetadata(): MediaMetadata? = SessionWithMetadata.metadataBySession[controller.sessionToken]
}
