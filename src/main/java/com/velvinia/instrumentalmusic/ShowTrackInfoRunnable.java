/*
 * Posted work that shows track info with only the item's title and description: it removes dialog
 * 3, clears the pending task and item, blanks the other fields and resets scrolling before showing
 * dialog 2.
 */
package com.velvinia.instrumentalmusic;

final class ShowTrackInfoRunnable implements Runnable {
	final private AudioItem item;
	final private Audio462913 owner;

	ShowTrackInfoRunnable(Audio462913 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
