package com.velvinia.instrumentalmusic;

final class Audio456702$16 implements Downloader.DownloadListener {
    final Audio456702 activity;
    final AudioItem item;

    Audio456702$16(Audio456702 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 keep their message in lastStatusMessage. Other codes are
        // ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onMetadata(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }
}
