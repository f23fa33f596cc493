/*
 * Takes the tags read for one Audio456706 item, closes progress dialog 3 and fills the activity's
 * track info fields. Title and description come from the item, and artist, album and year come
 * from the tags. Stream text is always blank. The listener then clears the pending task and item
 * and shows dialog 2 scrolled to the top.
 */
package com.velvinia.instrumentalmusic;

final class Audio456706_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio456706 audio;
    final AudioItem item;

    Audio456706_TrackInfoLoadedListener(Audio456706 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Cleared so the activity no longer holds the finished task.
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, so nothing from the previous track remains.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields must be set before this so the view shows the new values.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Refreshed after showingTrackInfo is set so the refresh sees it as true.
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
