/*
 * Downloader listener for one item: metadata goes straight to owner.showTrackInfo, while an error
 * at most records the URL in lastBadHtml, with no retry or message.
 */
package com.velvinia.instrumentalmusic;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final private AudioItem item;
	final private Audio462913 owner;
	
	TrackInfoDownloadListener(Audio462913 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);				
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 keep the stream's address.
		if (status == -3
				|| status == -1)
			owner.lastBadHtml = url;
	}

}
