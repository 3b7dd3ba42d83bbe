/*
 * Turns each cast event into a HashMap keyed by strings, where the "event" entry names the kind of
 * event and the other entries carry that kind's data. toHashMap only delegates to convert. Device,
 * session and player events each add one state value. Queue item events read their fields from the
 * item's media, falling back to empty strings or nulls when something is absent. A close event
 * maps to "castEmergencyStopped", and any other subtype throws.
 */
package app.cast;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.zalberio.bunkyo.cast.message.StreamType;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Converts a {@link CastEvent} into a {@link HashMap} object.
 */
public abstract class CastEventMapper {
    public static final HashMap toHashMap(CastEvent event) {
        return convert(event);
    }

    /** Transforms an event into a {@link HashMap}. */
    public static final HashMap convert(CastEvent event) {
        HashMap map;
        if (event instanceof CastEvent.DeviceStateEvent) {
            map = MapsKt.hashMapOf(
                    TuplesKt.to("event", "castDeviceStateChanged"),
                    TuplesKt.to("deviceState", ((CastEvent.DeviceStateEvent) event).getDeviceState()));
        } else if (event instanceof CastEvent.SessionStateEvent) {
            // The session state goes through value() before it is stored, while the device and
            // player states are stored exactly as their getters return them.
            map = MapsKt.hashMapOf(
                    TuplesKt.to("event", "castSessionStateChanged"),
                    TuplesKt.to("sessionState", ((CastEvent.SessionStateEvent) event).getSessionState().value()));
        } else if (event instanceof CastEvent.PlayerStateEvent) {
            map = MapsKt.hashMapOf(
                    TuplesKt.to("event", "castPlayerStateChanged"),
                    TuplesKt.to("playerState", ((CastEvent.PlayerStateEvent) event).getPlayerState()));
        } else if (event instanceof CastEvent.QueueItemEvent) {
            // The media may be null, and every later lookup checks for that, so an item without
            // media still produces the full map.
            MediaInfo info = ((CastEvent.QueueItemEvent) event).getQueueItem().getMedia();
            String customData = null;
            MediaMetadata metadata;
            if (info != null) {
                metadata = info.getMetadata();
            } else {
                metadata = null;
            }
            List images;
            WebImage image;
            // Only the first image is used. An empty image list gives null through firstOrNull,
            // the same as having no metadata.
            if (metadata != null && (images = metadata.getImages()) != null) {
                image = (WebImage) CollectionsKt.firstOrNull(images);
            } else {
                image = null;
            }
            Pair eventPair = TuplesKt.to("event", "castMediaQueueItemChanged");
            String title = "";
            String contentUrl;
            // contentUrl, contentType and title fall back to "", while subTitle, imageUrl and
            // customData stay null when their source is missing.
            if (info == null || (contentUrl = info.getContentId()) == null) {
                contentUrl = "";
            }
            Pair contentUrlPair = TuplesKt.to("contentUrl", contentUrl);
            String contentType;
            if (info == null || (contentType = info.getContentType()) == null) {
                contentType = "";
            }
            Pair contentTypePair = TuplesKt.to("contentType", contentType);
            // When there is no media, the stream type comes from StreamType.INVALID.value()
            // instead of from the item.
            Pair streamTypePair = TuplesKt.to("streamType",
                    info != null ? info.getStreamType() : StreamType.INVALID.value());
            if (metadata != null) {
                String metadataTitle = metadata.getString("com.google.android.gms.cast.metadata.TITLE");
                if (metadataTitle != null) {
                    title = metadataTitle;
                }
            }
            Pair titlePair = TuplesKt.to("title", title);
            Pair subTitlePair = TuplesKt.to("subTitle",
                    metadata != null ? metadata.getString("com.google.android.gms.cast.metadata.SUBTITLE") : null);
            Uri uri;
            String imageUrl;
            // An image whose URL is null is treated the same as having no image, so imageUrl stays
            // null.
            if (image != null && (uri = image.getUrl()) != null) {
                imageUrl = uri.toString();
            } else {
                imageUrl = null;
            }
            Pair imageUrlPair = TuplesKt.to("imageUrl", imageUrl);
            if (info != null) {
                // Custom data is passed on as its JSON text through toString(), or as null when
                // the media has none.
                JSONObject customDataObject = info.getCustomData();
                if (customDataObject != null) {
                    customData = customDataObject.toString();
                }
            }
            // The map always holds all eight keys, even when some of their values are null.
            map = MapsKt.hashMapOf(eventPair, contentUrlPair, contentTypePair, streamTypePair, titlePair,
                    subTitlePair, imageUrlPair, TuplesKt.to("customData", customData));
        } else {
            // Any other CastEvent subtype throws here, so a new subtype needs its own branch.
            if (!(event instanceof CastEvent.CloseEvent)) {
                throw new NoWhenBranchMatchedException();
            }
            map = MapsKt.hashMapOf(TuplesKt.to("event", "castEmergencyStopped"));
        }
        return map;
    }
}
