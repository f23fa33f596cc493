package com.velvinia.instrumentalmusic;

final class Audio456702$18 implements Runnable {
    final Audio456702 activity;
    final AudioItem item;

    Audio456702$18(Audio456702 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio456702.access$5300(activity);
        Audio456702.access$5500(activity);
        activity.infoItemTitle = item.title;
        activity.infoTrackTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoItemDescription = item.description;
        Audio456702.access$5100(activity);
        // The flag is set before dialog 2 is shown.
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }
}
