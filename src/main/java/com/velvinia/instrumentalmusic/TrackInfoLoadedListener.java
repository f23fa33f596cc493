/*
 * Fills the owner's track info fields from a fetched TrackInfo and shows dialog 2, after removing
 * dialog 3 and clearing the task and pending item.
 */
package com.velvinia.instrumentalmusic;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final private AudioItem item;
	final private Audio462913 owner;
	
	TrackInfoLoadedListener(Audio462913 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blank, so the title and
		// description appear regardless.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";				
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
