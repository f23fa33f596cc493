package com.velvinia.instrumentalmusic;

import android.os.AsyncTask;

/**
 * The track-info fetches (Downloader, AssetMetadataTask, UrlMetadataTask), so that a screen can
 * hold and cancel whichever one is running. A cancelled task tells its listener nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
