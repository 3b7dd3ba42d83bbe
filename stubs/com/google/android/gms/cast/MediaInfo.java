// Stand-in for Google Cast (Play services; see README): only what the cast plug-in calls.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_INVALID = -1;
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    /**
     * The URL is stored but never read back, whereas the SDK's MediaInfo returns it from
     * getContentUrl.
     */
    private String contentUrl;
    private String contentType;
    private int streamType = STREAM_TYPE_NONE;
    private MediaMetadata metadata;
    private JSONObject customData;
    private long streamDuration = -1;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStreamType() {
        return streamType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    /** Milliseconds, or -1 while the receiver has not told it. */
    public long getStreamDuration() {
        return streamDuration;
    }

    /** Set by the stand-in receiver when it loads the media. */
    public void setStreamDuration(long streamDuration) {
        this.streamDuration = streamDuration;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentUrl(String contentUrl) {
            info.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            info.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
