package com.velvinia.instrumentalmusic;

final class Audio462893$18 implements Runnable {
	final Audio462893 audio;
	final AudioItem item;

	Audio462893$18(Audio462893 audio, AudioItem via) {
		this.audio = audio;
		item = via;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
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
