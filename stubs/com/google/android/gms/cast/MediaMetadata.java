// Stand-in for Google Cast (Play services; see README): only what the cast plug-in calls.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    private final Map<String, String> strings = new HashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    public void putString(String key, String value) {
        // Any key is taken here, while the SDK's putString throws for a predefined key whose type
        // is not string.
        strings.put(key, value);
    }

    public String getString(String key) {
        return strings.get(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public List<WebImage> getImages() {
        return images;
    }
}
