/*
 * Builds the player's media source from a URI. The builder picks HLS or progressive playback by
 * the URI's inferred content type, and every read goes through the one data source factory it is
 * given. isHttp only tests for the http and https schemes.
 */
package com.zaldaria.ca.player

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util

/** http and https URIs are fetched with the HTTP data source; any other scheme with the default one. */
internal fun Uri.isHttp(): Boolean = scheme == "http" || scheme == "https"

/**
 * HLS for HLS URIs (playlists, segments and keys all come through [dataSourceFactory], so a key
 * URI with the asset loader's scheme reaches the license key source); progressive media otherwise.
 */
internal fun buildMediaSource(dataSourceFactory: DataSource.Factory, uri: Uri): MediaSource {
    // One media item wraps the URI for either factory.
    val mediaItem = MediaItem.fromUri(uri)

    // Util.inferContentType works from the URI's path, so a path ending in .m3u8 counts as HLS.
    // Only HLS has its own branch, so DASH and any unrecognised type fall to progressive.
    return when (Util.inferContentType(uri)) {
        C.CONTENT_TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        else -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
    }
}
