/*
 * Takes a Downloader result for one Audio456706 item. Status info goes to the activity's
 * onTrackInfoFetched together with the item held here, and the error codes -3 and -1 record the
 * URL in lastBadHtml.
 */
package com.velvinia.instrumentalmusic;

final class Audio456706_TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Audio456706 audio;
    final AudioItem item;

    Audio456706_TrackInfoDownloadListener(Audio456706 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastInfo result) {
        // Passes along the item captured when the listener was made.
        audio.onTrackInfoFetched(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the stream's address; other errors are ignored.
        if (code == -3 || code == -1)
            audio.lastBadHtml = url;
    }
}
