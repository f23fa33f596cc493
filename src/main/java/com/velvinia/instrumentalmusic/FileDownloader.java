/*
 * Handles one request at a time on the IntentService worker thread: it fetches a URL into a part
 * file, renames that to the target path, and reports each stage as a local broadcast. Cancels
 * reach the worker through the synchronized set, which onStartCommand fills on the main thread and
 * the worker drains, so a cancel can stop the download that is running now. A full run broadcasts
 * DOWNLOADING, then PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. A kept file or a skipped
 * request sends only the final broadcast.
 */
package com.velvinia.instrumentalmusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request after the other. The CANCEL
 * action stops the download of its FROM_URI, running or queued. Every broadcast carries the
 * request's extras.
 */

public class FileDownloader extends IntentService
    {
    // URIs whose cancel has not yet reached the queue
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
        {
        super("FileDownloader");
        }

    @Override public int
    onStartCommand(Intent intent, int flags, int startId)
        {
        // A cancel is noted at once, so the download that runs now sees it. It is queued as well,
        // and forgotten there, so it does not stop a later download of the same URI.
        if(intent != null && "com.velvinia.instrumentalmusic.FileDownloader.action.CANCEL".equals(intent.getAction()))
            {
            cancelled.add(intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FROM_URI"));
            }
        // Every intent, the cancel included, is passed on and so queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
        }

    @Override protected void
    onHandleIntent(Intent intent)
        {
        String fromUri = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FROM_URI");
        if("com.velvinia.instrumentalmusic.FileDownloader.action.CANCEL".equals(intent.getAction()))
            {
            // By the time a cancel is dequeued, any earlier download of this URI has run and
            // removed the mark if it saw it. Whatever mark remains belongs to no queued download,
            // and dropping it keeps a later request from being cancelled.
            cancelled.remove(fromUri);
            return;
            }
        // A request whose cancel arrived while it was queued is skipped without touching the
        // network.
        if(cancelled.remove(fromUri))
            {
            send(result("CANCELLED", intent));
            return;
            }
        File file = new File(intent.getStringExtra("com.velvinia.instrumentalmusic.extra.TO_PATH"));
        // OVERWRITE defaults to false, so an existing file is reported without any request being
        // made.
        if(file.exists() && !intent.getBooleanExtra("com.velvinia.instrumentalmusic.extra.OVERWRITE", false))
            {
            // the file is there and is kept
            send(result("DOWNLOADED", intent));
            return;
            }
        send(result("DOWNLOADING", intent));

        // the data goes into a part file first, so an interrupted download leaves no file at TO_PATH
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try
            {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.ACCEPT_HEADER");
            if(accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request, and any status other than 200 ends in ERROR, so a
            // 206 or a 204 is refused too.
            int status = connection.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK)
                {
                broadcastError(intent, getString(R.string.download_error_status, status, fromUri));
                return;
                }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velvinia.instrumentalmusic.extra.UNACCEPTABLE_MIME_TYPES");
            if(type != null && unacceptable != null)
                {
                // "text/html; charset=utf-8" is text/html
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if(unacceptable.contains(mimeType))
                    {
                    broadcastError(intent, getString(R.string.download_error_type, fromUri, mimeType));
                    return;
                    }
                }

            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Because elapsedRealtime counts from boot, starting at 0 makes the first chunk report
            // progress at once.
            long lastProgressTime = 0;
            boolean cancel = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try
                {
                byte[] buffer = new byte[16384];
                int count;
                while((count = in.read(buffer)) != -1)
                    {
                    // The check comes before the write, so a cancel drops the chunk just read and
                    // takes effect within one read.
                    if(cancelled.remove(fromUri))
                        {
                        cancel = true;
                        break;
                        }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // at most two progress broadcasts a second
                    if(SystemClock.elapsedRealtime() - lastProgressTime >= 500)
                        {
                        lastProgressTime = SystemClock.elapsedRealtime();
                        send(result("PROGRESS", intent)
                                .putExtra("com.velvinia.instrumentalmusic.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.velvinia.instrumentalmusic.extra.TOTAL_BYTES", totalBytes));
                        }
                    }
                }
            finally
                {
                // Both streams are closed before the rename below, so the part file is complete
                // when it is moved.
                out.close();
                in.close();
                }
            if(cancel)
                {
                partFile.delete();
                send(result("CANCELLED", intent));
                }
            else if(partFile.renameTo(file))
                {
                send(result("DOWNLOADED", intent));
                }
            else
                {
                // A failed rename goes through the catch below, which deletes the part file and
                // broadcasts ERROR naming the target path.
                throw new IOException(file.getPath());
                }
            }
        catch(IOException e)
            {
            partFile.delete();
            broadcastError(intent, getString(R.string.download_error_io, fromUri, e.toString()));
            }
        finally
            {
            if(connection != null) connection.disconnect();
            }
        }

    private void
    broadcastError(Intent request, String message)
        {
        send(result("ERROR", request).putExtra("com.velvinia.instrumentalmusic.extra.ERROR_MESSAGE", message));
        }

    private Intent
    result(String what, Intent request)
        {
        // For example, result("PROGRESS", r) gives the action ending in broadcast.PROGRESS and
        // carries all of r's extras, so receivers can tell requests apart by FROM_URI.
        Intent i = new Intent("com.velvinia.instrumentalmusic.FileDownloader.broadcast." + what);
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers must list the default category.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        return i;
        }

    private void
    send(Intent i)
        {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }
