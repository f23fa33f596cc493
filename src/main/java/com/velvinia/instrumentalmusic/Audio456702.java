/*
 * Extends Audio456701 with its own title and with the track info fetch behind progress dialog 3.
 * onPrepareDialog chooses a path by item: live streams download a status page through Downloader
 * unless their URI matches lastBadHtml, and packaged assets and other URIs read their tags through
 * AssetMetadataTask or UrlMetadataTask. A live item with no usable URI skips the fetch. The tag
 * and no-fetch endings fill the inherited trackInfo fields, clear trackInfoTask and
 * pendingTrackInfoItem, remove dialog 3 and show dialog 2. The download ending goes to
 * showTrackInfo, and a failed asset open shows a toast. The nested classes hold the activity and
 * the item captured when the fetch began.
 */
package com.velvinia.instrumentalmusic;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;
import java.io.IOException;

/**
 * The Audio456701 screen under its own title. Its track info comes through its own listener
 * classes: the stream status, the file metadata, no metadata, and the failure.
 */
public class Audio456702 extends Audio456701 {
    /**
     * Set by the loaded listener from the read tags, and blank when no tags came back or no fetch
     * ran.
     */
    String infoTrackTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio456702_activity_title);
    }

    /**
     * Dialog 3 (progress) starts the fetch for pendingTrackInfoItem. A stream whose status page
     * failed last time gets no status; the results are posted so dialog 3 is prepared before it goes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Copied into a final local so the listeners and runnables built below keep this item even
        // if the field is replaced later.
        final AudioItem item = pendingTrackInfoItem;
        // Other dialogs, and dialog 3 with no item pending, get the inherited preparation.
        if (id != 3 || item == null) {
            super.onPrepareDialog(id, dialog);
        } else if (item.type.isLive() && item.uri != null && !item.uri.equals(lastBadHtml)) {
            Downloader task = new Downloader(new TrackInfoDownloadListener(this, item));
            // Stored so the running fetch can be reached through trackInfoTask; the listeners set
            // it back to null.
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.type.isLive()) {
            // No fetch runs, so the dialog shows only the item's own title and description.
            // Posting lets dialog 3 finish preparing before the runnable removes it.
            new Handler().post(new ShowTrackInfoRunnable(this, item));
        } else if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(new TrackInfoLoadedListener(this, item));
            try {
                // openFd runs before execute, so when it throws, no task starts and trackInfoTask
                // keeps its earlier value.
                task.execute(getAssets().openFd(item.uri));
                trackInfoTask = task;
            } catch (IOException e) {
                // Cleared here because the failure runnable does not clear it itself.
                pendingTrackInfoItem = null;
                new Handler().post(new TrackInfoFailedRunnable(this));
            }
        } else {
            UrlMetadataTask task = new UrlMetadataTask(new TrackInfoLoadedListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Gets the Downloader result for one live item.
     */
    static final class TrackInfoDownloadListener implements Downloader.DownloadListener {
        final Audio456702 activity;
        final AudioItem item;

        TrackInfoDownloadListener(Audio456702 audio, AudioItem item) {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void onError(String url, int code) {
            // Only status codes -3 and -1 keep the stream's address in lastBadHtml. Other codes are
            // ignored.
            if (code == -3 || code == -1)
                activity.lastBadHtml = url;
        }

        @Override
        public final void onMetadata(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }
    }

    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio456702 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio456702 audio, AudioItem item) {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;
            // A null info clears the track fields instead of leaving values from an earlier item.
            // trackInfoShoutcast is always cleared.
            if (info != null) {
                activity.infoTrackTitle = info.title;
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
            } else {
                activity.infoTrackTitle = "";
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Reset so the new item's text opens at its top.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // Once this is cleared, a later preparation of dialog 3 without a new item takes the
            // inherited path.
            activity.pendingTrackInfoItem = null;
            activity.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio456702 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio456702 audio, AudioItem item) {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Leaves the same state as the loaded listener with every tag field blank.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            activity.trackInfoTitle = item.title;
            activity.infoTrackTitle = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            // The flag is set before dialog 2 is shown.
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    static final class TrackInfoFailedRunnable implements Runnable {
        final Audio456702 activity;

        TrackInfoFailedRunnable(Audio456702 audio) {
            activity = audio;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // Dialog 3 is removed before the message appears.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
