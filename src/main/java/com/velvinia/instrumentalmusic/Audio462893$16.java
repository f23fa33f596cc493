package com.velvinia.instrumentalmusic;

final class Audio462893$16 implements Downloader.DownloadListener {
	final Audio462893 audio;
	final AudioItem item;

	Audio462893$16(Audio462893 audio, AudioItem via) {
		this.audio = audio;
		item = via;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String error, int responseCode) {
		// Only response codes -3 and -1 keep the error text; other failures are ignored here.
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = error;
		}
	}
}
