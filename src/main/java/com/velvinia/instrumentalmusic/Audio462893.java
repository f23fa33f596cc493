/*
 * Extends Audio462913 with its own title and with the track info fetch behind progress dialog 3.
 * onPrepareDialog chooses by item: live streams fetch a status page through Downloader unless
 * their URI is the one in lastBadHtml, and packaged assets and other URIs read their tags with
 * AssetMetadataTask or UrlMetadataTask. A live item with no usable URI skips the fetch. The tag
 * and no-fetch endings fill the inherited trackInfo fields including the year, reset trackInfoTask
 * and pendingTrackInfoItem, remove dialog 3 and show dialog 2. The download ending goes to
 * showTrackInfo. The nested classes keep the activity and the item from when the fetch began.
 */
package com.velvinia.instrumentalmusic;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;
import java.io.IOException;

/**
 * The Audio462913 screen under its own title. Its track info comes through its own listener
 * classes: the stream status, the file metadata, no metadata, and the failure.
 */
public class Audio462893 extends Audio462913 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio462893_activity_title);
    }

    /**
     * Dialog 3 (progress) starts the fetch for pendingTrackInfoItem. A stream whose status page
     * failed last time gets no status; the results are posted so dialog 3 is prepared before it goes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Read once into a final local so the classes built below keep this item even if the field
        // changes afterwards.
        final AudioItem item = pendingTrackInfoItem;
        // Other dialogs, and dialog 3 with nothing pending, fall back to the inherited
        // preparation.
        if (id != 3 || item == null) {
            super.onPrepareDialog(id, dialog);
        } else if (item.type.isLive() && item.uri != null && !item.uri.equals(lastBadHtml)) {
            Downloader task = new Downloader(new TrackInfoDownloadListener(this, item));
            // Kept in trackInfoTask until a listener sets it back to null.
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.type.isLive()) {
            // Posted so that dialog 3, which is being prepared now, exists when the runnable
            // removes it.
            new Handler().post(new ShowTrackInfoRunnable(this, item));
        } else if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(new TrackInfoLoadedListener(this, item));
            try {
                // openFd is evaluated before execute, so if it throws, no task is started and
                // trackInfoTask is left unchanged.
                task.execute(getAssets().openFd(item.uri));
                trackInfoTask = task;
            } catch (IOException e) {
                // The failure runnable does not clear the pending item, so it is cleared here.
                pendingTrackInfoItem = null;
                new Handler().post(new TrackInfoFailedRunnable(this));
            }
        } else {
            UrlMetadataTask task = new UrlMetadataTask(new TrackInfoLoadedListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    static final class TrackInfoDownloadListener implements Downloader.DownloadListener {
        final Audio462893 audio;
        final AudioItem item;

        TrackInfoDownloadListener(Audio462893 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(ShoutcastInfo info) {
            audio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the stream's address; other failures are ignored here.
            if (code == -3 || code == -1) {
                audio.lastBadHtml = url;
            }
        }
    }

    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio462893 audio;
        final AudioItem item;

        TrackInfoLoadedListener(Audio462893 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown at the end.
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.trackInfoTitle = item.title;
            // Null info leaves artist, album and year blank; title and description always come from
            // the item.
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Cleared so text from an earlier stream does not show for this track.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // Reset so the new item's text starts at its top.
            audio.trackInfoScrollY = 0;
            // Set before showDialog so the flag is already true while the dialog is built.
            audio.showingTrackInfo = true;
            // With this cleared, preparing dialog 3 again without a new item takes the inherited
            // path.
            audio.pendingTrackInfoItem = null;
            audio.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio462893 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio462893 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Leaves the same state as the loaded listener with every tag field blank, for a live
            // item that gets no status page.
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.pendingTrackInfoItem = null;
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

    static final class TrackInfoFailedRunnable implements Runnable {
        final Audio462893 audio;

        TrackInfoFailedRunnable(Audio462893 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
