// Stand-in for Google Cast (Play services; see README): the media player of the simulated receiver.
// It loads a queue of what the device can play (else it answers with a MediaError), plays, pauses,
// seeks, sets the rate and stops; the position runs with the clock, the next item starts when one
// ends, and each change reaches the callbacks on the main thread.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    private final CastDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Runnable itemEnded = this::itemEnded;
    private MediaQueueItem[] queue = new MediaQueueItem[0];
    private int currentIndex = -1;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long position;
    private long positionTime;
    private long loadTime;
    private double rate = 1.0;

    public RemoteMediaClient(CastDevice device) {
        this.device = device;
    }

    /**
     * Only onStatusUpdated exists here; the Cast SDK's Callback also has metadata, queue and other
     * update methods, which are never called here.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    /**
     * In the Cast SDK this extends Result, which also gives a status.
     */
    public interface MediaChannelResult {
        MediaError getMediaError();
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public int getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public MediaQueueItem getCurrentItem() {
        return currentIndex >= 0 ? queue[currentIndex] : null;
    }

    public long getApproximateStreamPosition() {
        long now = SystemClock.elapsedRealtime();
        long current = position + (isPlaying() ? (long) ((now - positionTime) * rate) : 0);
        MediaQueueItem item = getCurrentItem();
        if (item == null) return 0;
        long duration = item.getMedia().getStreamDuration();
        return item.getMedia().getStreamType() == MediaInfo.STREAM_TYPE_LIVE || duration < 0 ? current : Math.min(current, duration);
    }

    /** A live stream's seekable window ends at its edge, the time since it was loaded. */
    public long getApproximateLiveSeekableRangeEnd() {
        return SystemClock.elapsedRealtime() - loadTime;
    }

    /** ...and starts the stream's window length before that edge. */
    public long getApproximateLiveSeekableRangeStart() {
        MediaQueueItem item = getCurrentItem();
        long window = item == null ? 0 : Math.max(0, item.getMedia().getStreamDuration());
        return Math.max(0, getApproximateLiveSeekableRangeEnd() - window);
    }

    public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, long playPosition, JSONObject customData) {
        if (startIndex < 0 || startIndex >= items.length) throw new IllegalArgumentException("Invalid startIndex: " + startIndex);
        PendingResult<MediaChannelResult> result = new PendingResult<>();
        snapshot();
        setState(MediaStatus.PLAYER_STATE_LOADING);
        handler.post(() -> {
            for (MediaQueueItem item : items) {
                Long duration = device.durationOf(item.getMedia().getContentId());
                if (duration == null) {
                    setState(MediaStatus.PLAYER_STATE_IDLE);
                    result.complete(() -> new MediaError("Load failed: " + item.getMedia().getContentId() + " can't be played"));
                    return;
                }
                item.getMedia().setStreamDuration(duration);
            }
            queue = items;
            currentIndex = startIndex;
            loadTime = SystemClock.elapsedRealtime();
            position = playPosition;
            positionTime = loadTime;
            setState(MediaStatus.PLAYER_STATE_PLAYING);
            result.complete(() -> null);
        });
        return result;
    }

    /**
     * Returns nothing, while the Cast SDK's play, pause, seek and setPlaybackRate each return a
     * PendingResult of MediaChannelResult.
     */
    public void play() {
        if (getCurrentItem() == null) return;
        snapshot();
        setState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void pause() {
        if (getCurrentItem() == null) return;
        snapshot();
        setState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void seek(MediaSeekOptions options) {
        if (getCurrentItem() == null) return;
        position = options.getPosition();
        positionTime = SystemClock.elapsedRealtime();
        int resumeState = options.getResumeState();
        setState(resumeState == MediaSeekOptions.RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING
                : resumeState == MediaSeekOptions.RESUME_STATE_PAUSE ? MediaStatus.PLAYER_STATE_PAUSED : playerState);
    }

    public void setPlaybackRate(double rate) {
        snapshot();
        this.rate = rate;
        setState(playerState);
    }

    /**
     * Clears the queue and completes at once without a round trip; the Cast SDK sends the stop to
     * the receiver and completes when it answers.
     */
    public PendingResult<MediaChannelResult> stop() {
        PendingResult<MediaChannelResult> result = new PendingResult<>();
        queue = new MediaQueueItem[0];
        currentIndex = -1;
        position = 0;
        setState(MediaStatus.PLAYER_STATE_IDLE);
        result.complete(() -> null);
        return result;
    }

    private void itemEnded() {
        if (currentIndex + 1 < queue.length) {
            currentIndex++;
            position = 0;
            positionTime = SystemClock.elapsedRealtime();
            setState(MediaStatus.PLAYER_STATE_PLAYING);
        } else {
            snapshot();
            setState(MediaStatus.PLAYER_STATE_IDLE);
        }
    }

    private void snapshot() {
        position = getApproximateStreamPosition();
        positionTime = SystemClock.elapsedRealtime();
    }

    /** Plans the end of the item from the position and tells the callbacks of the change. */
    private void setState(int state) {
        playerState = state;
        handler.removeCallbacks(itemEnded);
        MediaQueueItem item = getCurrentItem();
        if (isPlaying() && item.getMedia().getStreamType() != MediaInfo.STREAM_TYPE_LIVE) {
            handler.postDelayed(itemEnded, (long) ((item.getMedia().getStreamDuration() - position) / rate));
        }
        handler.post(() -> {
            for (Callback callback : callbacks) callback.onStatusUpdated();
        });
    }
}
