package com.velvinia.instrumentalmusic;

final class Audio456706$18 implements Runnable {

    final Audio456706 audio;
    final AudioItem item;

    Audio456706$18(Audio456706 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        // Refreshed right after the reset, before the fields are filled; updateTrackInfoView below
        // picks up the new values.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // No track info is fetched on this path, so these fields stay empty.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
