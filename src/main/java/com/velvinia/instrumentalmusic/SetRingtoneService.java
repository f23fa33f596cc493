/*
 * Runs each intent on the IntentService worker thread, one at a time. It reads the track, the
 * playlist folder and the sound type from the extras, copies the audio bytes into a new shared
 * media file, registers that file with the media store and makes it the default for that type. On
 * Android 10 and later the media store row is inserted first and the bytes go through its output
 * stream. Earlier releases write a file in the public folder and insert the row afterwards with
 * the file's path. Any exception, including one from a missing track extra, ends in the error
 * broadcast.
 */
package com.velvinia.instrumentalmusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under the playlist folder, or a file at its URL) to the shared folder for its
 * sound type, adds it to the media store as that kind of sound and makes it the system default.
 * The result goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String ACTION_PREFIX =
            "com.velvinia.instrumentalmusic.SetRingtoneService.";
    private static final String PARAM_AUDIO_ITEM = ACTION_PREFIX + "AUDIO_ITEM";
    private static final String PARAM_AUDIO_FOLDER = ACTION_PREFIX + "AUDIO_FOLDER";
    private static final String PARAM_RINGTONE_TYPE = ACTION_PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET_BROADCAST = ACTION_PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "ERROR";
    private static final String PARAM_ERROR_MESSAGE = "com.velvinia.instrumentalmusic.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(PARAM_AUDIO_ITEM);
        String folder = intent.getStringExtra(PARAM_AUDIO_FOLDER);
        // A missing type extra counts as TYPE_RINGTONE, and any type other than notification or
        // alarm also goes to the ringtones folder.
        int type = intent.getIntExtra(PARAM_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            String directory;
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
            }
            // The file keeps only the last segment of the track's uri, so "audio/night.ogg" gives
            // "night.ogg", and that name also supplies the extension for the MIME type.
            String name = new File(audioItem.uri).getName();
            // Asset paths are relative to the playlist folder when it has one, as in the screens.
            InputStream in = audioItem.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri)
                    : new URL(audioItem.uri).openStream();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            // getMimeTypeFromExtension returns null for an unknown extension, and null is then
            // what goes into the row.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // At most one of the three flags is true, and the row is never marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // uri stays null on the older path until the row is inserted after the copy, and file
            // stays null on the Android 10 path; the later step tells the paths apart by this.
            Uri uri = null;
            File file = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store makes the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // mkdirs creates the public folder if it is missing. Its result is ignored, so a
                // failure shows up as the FileNotFoundException from FileOutputStream.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                out = new FileOutputStream(file);
            }
            try {
                // Copies in 8192-byte chunks until read returns -1. A read can return fewer bytes
                // than the buffer holds, so only count bytes are written.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed whether or not the copy throws, and an exception from
                // the copy still reaches the outer catch.
                in.close();
                out.close();
            }
            // Only the older path has a file. Its row carries the absolute path in DATA and goes
            // to the content uri the media store chooses for that path.
            if (file != null) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Either insert can give null, and that ends here in the error broadcast naming the
            // file.
            if (uri == null) {
                throw new IOException("Could not add " + name + " to the media store");
            }
            // Sets the default for the same type the extras gave, so a notification track becomes
            // the default notification sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(ACTION_RINGTONE_SET_BROADCAST));
        } catch (Exception e) {
            Intent error = new Intent(ACTION_ERROR_BROADCAST);
            error.putExtra(PARAM_ERROR_MESSAGE, e.getMessage());
            broadcast(error);
        }
    }

    private void broadcast(Intent intent) {
        // Intent matching requires every category of the intent to be in the filter, so only
        // receivers whose filter lists CATEGORY_DEFAULT get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
