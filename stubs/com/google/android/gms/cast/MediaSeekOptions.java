// Stand-in for Google Cast (Play services; see README): only what the cast plug-in calls.
package com.google.android.gms.cast;

public class MediaSeekOptions {
    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;

    private long position;
    private int resumeState = RESUME_STATE_UNCHANGED;

    public long getPosition() {
        return position;
    }

    public int getResumeState() {
        return resumeState;
    }

    public static class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder setPosition(long position) {
            options.position = position;
            return this;
        }

        public Builder setResumeState(int resumeState) {
            options.resumeState = resumeState;
            return this;
        }

        /**
         * Returns the builder's one shared instance, unlike Google Cast, whose build makes a new
         * object.
         */
        public MediaSeekOptions build() {
            return options;
        }
    }
}
