// Stand-in for Google Cast (Play services; see README): only what the cast plug-in calls.
package com.google.android.gms.cast;

public class MediaQueueItem {
    private final MediaInfo media;

    MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public static class Builder {
        private final MediaInfo media;

        public Builder(MediaInfo media) {
            this.media = media;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(media);
        }
    }
}
