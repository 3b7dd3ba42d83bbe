/*
 * Keeps the audio languages the receiver last reported for the attached session. attach registers
 * this object for NAMESPACE, incoming messages update the two fields, and detach unregisters it
 * and clears them.
 */
package app.cast

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastSession
import com.zalberio.bunkyo.cast.message.LanguageListMessage
import com.zalberio.bunkyo.cast.message.LanguageMessage
import kotlinx.serialization.json.Json

/**
 * The custom-namespace channel to the receiver app: the receiver sends its audio track languages
 * as a LanguageListMessage, and a track change goes to it as a LanguageMessage.
 */
class CustomMessageChannelHandler : Cast.MessageReceivedCallback {
    private val json = Json { ignoreUnknownKeys = true }
    private var session: CastSession? = null

    /** Null until the receiver has sent its list. */
    var audioTrackLanguages: List<String>? = null
        private set
    var activeAudioTrackLanguage: String? = null
        private set

    fun attach(session: CastSession) {
        this.session = session
        session.setMessageReceivedCallbacks(NAMESPACE, this)
    }

    fun detach() {
        session?.removeMessageReceivedCallbacks(NAMESPACE)
        session = null
        audioTrackLanguages = null
        activeAudioTrackLanguage = null
    }

    override fun onMessageReceived(castDevice: CastDevice, namespace: String, message: String) {
        // A message that does not decode as a LanguageListMessage is dropped and the previous list
        // stays. The namespace argument is not checked, since only NAMESPACE is registered.
        val languageList = runCatching { json.decodeFromString(LanguageListMessage.serializer(), message) }.getOrNull() ?: return
        audioTrackLanguages = languageList.languages
        activeAudioTrackLanguage = languageList.activeLanguage
    }

    fun sendAudioTrackChange(language: String) {
        // Without an attached session this does nothing. The stored active language changes only
        // when the receiver sends a new list.
        session?.sendMessage(NAMESPACE, json.encodeToString(LanguageMessage.serializer(), LanguageMessage(language)))
    }

    companion object {
        const val NAMESPACE = "urn:x-cast:app.cast.language"
    }
}
