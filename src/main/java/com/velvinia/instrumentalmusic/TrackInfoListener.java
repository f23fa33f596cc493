/*
 * A single callback that UrlMetadataTask calls from onPostExecute with the task's result.
 */
package com.velvinia.instrumentalmusic;

/**
 * Told on the main thread what AssetMetadataTask or UrlMetadataTask read; info is null when the
 * file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
