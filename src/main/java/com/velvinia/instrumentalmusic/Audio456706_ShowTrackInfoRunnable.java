/*
 * Runs, when posted, for an Audio456706 item that gets no fetched info. It closes progress dialog
 * 3, clears the pending task and item, and fills the track info fields from the item alone.
 * Artist, album, year and stream text are left blank, and dialog 2 is shown scrolled to the top.
 */
package com.velvinia.instrumentalmusic;

final class Audio456706_ShowTrackInfoRunnable implements Runnable {

    final Audio456706 audio;
    final AudioItem item;

    Audio456706_ShowTrackInfoRunnable(Audio456706 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        // Cleared before the fields are filled; showDialog(2) below shows the new values.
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
