package com.velvinia.instrumentalmusic;

/**
 * Hands Shoutcast info downloaded for one item back to its owner, together with that item.
 */
final class TrackInfoDownloadListener implements ShoutcastInfoDownloader.DownloadListener {
	final private AudioItem item;
	final private Audio462913 owner;
	
	TrackInfoDownloadListener(Audio462913 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		owner.onShoutcastInfoDownloaded(item, info);				
	}

	@Override
	public final void onFailure(String message, int status) {
		// Only statuses -3 and -1 keep the message.
		if (status == -3
				|| status == -1)
			owner.lastBadHtml = message;
	}

}
