package com.velvinia.instrumentalmusic;

final class Audio456706$16 implements Downloader.DownloadListener {

    final Audio456706 audio;
    final AudioItem item;

    Audio456706$16(Audio456706 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastInfo result) {
        // Passes along the item captured when the listener was made.
        audio.onTrackInfoFetched(item, result);
    }

    @Override
    public final void onError(String message, int whatHappened) {
        // Only codes -3 and -1 store the message; other errors are ignored.
        if (whatHappened == -3 || whatHappened == -1)
            audio.lastBadHtml = message;
    }
}
