package com.velvinia.instrumentalmusic;

final class Audio456702$17 implements TrackInfoListener {
    final Audio456702 activity;
    final AudioItem item;

    Audio456702$17(Audio456702 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio456702.access$5300(activity);
        activity.infoItemTitle = item.title;
        // A null trackinfo clears the track fields instead of leaving values from an earlier item.
        // infoComment is always cleared.
        if (trackinfo != null) {
            activity.infoTrackTitle = trackinfo.title;
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
        } else {
            activity.infoTrackTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoItemDescription = item.description;
        Audio456702.access$5100(activity);
        activity.infoDialogShown = true;
        Audio456702.access$5500(activity);
        activity.showDialog(2);
    }
}
