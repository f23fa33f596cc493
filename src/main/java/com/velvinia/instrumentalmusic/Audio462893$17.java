package com.velvinia.instrumentalmusic;

final class Audio462893$17 implements TrackInfoListener {
	final Audio462893 audio;
	final AudioItem item;

	Audio462893$17(Audio462893 audio, AudioItem via) {
		this.audio = audio;
		item = via;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Null info leaves artist, album and year blank; title and description always come from
		// the item.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared so text from an earlier stream does not show for this track.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog so the flag is already true while the dialog is built.
		audio.showingTrackInfo = true;
		audio.gettingTrackInfo = null;
		audio.showDialog(2);
	}
}
