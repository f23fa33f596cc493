/*
 * Runs the retriever in doInBackground on the first URL argument and passes the result to the
 * listener in onPostExecute. Any RuntimeException from setting the source or reading tags gives a
 * null result, and the retriever is released in both cases.
 */
package com.velvinia.instrumentalmusic;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
final class UrlMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    UrlMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is used. Running the task with no URL throws
            // ArrayIndexOutOfBoundsException, a RuntimeException, so the result is null as well.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release sits in finally so that it also runs after a failed setDataSource.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
