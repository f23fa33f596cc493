/*
 * On a background thread, runs a MediaMetadataRetriever over one asset's byte range and builds a
 * TrackInfo from it. The result, or null on failure, goes to the listener when the task completes.
 */
package com.velvinia.instrumentalmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor, which the task closes.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor points into the
            // packaged file, not to a file of its own.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects yields null, which the listeners turn into empty
            // fields.
            return null;
        } finally {
            try {
                retriever.release();
                fds[0].close();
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
