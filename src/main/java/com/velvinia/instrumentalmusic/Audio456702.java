package com.velvinia.instrumentalmusic;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import java.io.IOException;

/**
 * The Audio456701 screen under its own title. Its track info comes through its own listener
 * classes: $16 the stream status, $17 the file metadata, $18 no metadata, $19 the failure.
 */
public class Audio456702 extends Audio456701 {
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
        final AudioItem item = pendingTrackInfoItem;
        if (id != 3 || item == null) {
            super.onPrepareDialog(id, dialog);
        } else if (item.type.isLive() && item.uri != null && !item.uri.equals(lastBadHtml)) {
            Downloader task = new Downloader(new Audio456702$16(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.type.isLive()) {
            new Handler().post(new Audio456702$18(this, item));
        } else if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(new Audio456702$17(this, item));
            try {
                task.execute(getAssets().openFd(item.uri));
                trackInfoTask = task;
            } catch (IOException e) {
                pendingTrackInfoItem = null;
                new Handler().post(new Audio456702$19(this));
            }
        } else {
            UrlMetadataTask task = new UrlMetadataTask(new Audio456702$17(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }
}
