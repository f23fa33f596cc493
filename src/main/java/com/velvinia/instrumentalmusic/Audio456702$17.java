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
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo clears the track fields instead of leaving values from an earlier item.
        // infoComment is always cleared.
        if (trackinfo != null) {
            activity.infoTrackTitle = trackinfo.title;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
        } else {
            activity.infoTrackTitle = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
