// Stand-in for Google Cast (Play services; see README): a session with a receiver device. Its
// custom namespace carries the receiver app's audio language messages both ways: the receiver
// sends {"languages": [...], "activeLanguage": ...} when it starts and after each change, and
// applies {"language": ...} when it has that language.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CastSession {
    static final String RECEIVER_NAMESPACE = "urn:x-cast:app.cast.language";

    private final CastDevice device;
    private final RemoteMediaClient remoteMediaClient;
    private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    CastSession(CastDevice device) {
        this.device = device;
        this.remoteMediaClient = new RemoteMediaClient(device);
    }

    public CastDevice getCastDevice() {
        return device;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
        messageCallbacks.put(namespace, callback);
    }

    public void removeMessageReceivedCallbacks(String namespace) {
        messageCallbacks.remove(namespace);
    }

    /** Sends a message to the receiver app, which answers on the main thread. */
    public void sendMessage(String namespace, String message) {
        // Sending here plays the receiver app's part and returns nothing, while the SDK's
        // sendMessage returns a PendingResult and leaves the answer to the real receiver. A
        // language that the device lists becomes its active one and the list is sent back. Other
        // namespaces, unparsable JSON and unknown languages get no answer.
        handler.post(() -> {
            if (!RECEIVER_NAMESPACE.equals(namespace)) return;
            String language;
            try {
                language = new JSONObject(message).optString("language");
            } catch (JSONException e) {
                return;
            }
            if (device.getAudioLanguages().contains(language)) {
                device.setAudioLanguages(language, device.getAudioLanguages().toArray(new String[0]));
                sendLanguages();
            }
        });
    }

    void receiverStarted() {
        handler.post(this::sendLanguages);
    }

    private void sendLanguages() {
        Cast.MessageReceivedCallback callback = messageCallbacks.get(RECEIVER_NAMESPACE);
        if (callback == null || device.getAudioLanguages().isEmpty()) return;
        try {
            JSONObject message = new JSONObject()
                    .put("languages", new JSONArray(device.getAudioLanguages()))
                    .put("activeLanguage", device.getActiveAudioLanguage());
            callback.onMessageReceived(device, RECEIVER_NAMESPACE, message.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
