// Stand-in for Google Cast (Play services; see README): a receiver device. Besides the SDK's
// getters it holds the simulated receiver's side: the media it can play and its audio languages.
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastDevice {
    private final String deviceId;
    private final String friendlyName;
    private final Map<String, Long> playableMedia = new HashMap<>();
    private final List<String> audioLanguages = new ArrayList<>();
    private String activeAudioLanguage;

    /**
     * Apps get no public constructor for the SDK's CastDevice, which comes from route extras; here
     * tests build receivers directly.
     */
    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** Stand-in: the receiver can play this content, which lasts durationMs (a live window's length). */
    public CastDevice addPlayableMedia(String contentId, long durationMs) {
        playableMedia.put(contentId, durationMs);
        return this;
    }

    /** Stand-in: the audio languages of what the receiver plays, and the one it plays. */
    public CastDevice setAudioLanguages(String active, String... languages) {
        audioLanguages.clear();
        audioLanguages.addAll(List.of(languages));
        activeAudioLanguage = active;
        return this;
    }

    public List<String> getAudioLanguages() {
        return new ArrayList<>(audioLanguages);
    }

    public String getActiveAudioLanguage() {
        return activeAudioLanguage;
    }

    /** The receiver's duration for content it can play, or null. */
    public Long durationOf(String contentId) {
        return playableMedia.get(contentId);
    }
}
