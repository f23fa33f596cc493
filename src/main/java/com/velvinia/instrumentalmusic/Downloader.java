/*
 * Runs on MetadataTask's background thread to fetch the status page from the stream's host and
 * port, then parses its fields into a ShoutcastInfo. The url and error fields carry values from
 * doInBackground over to onPostExecute, which reports on the main thread.
 */
package com.velvinia.instrumentalmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the Shoutcast server that serves a live stream and reads it
 * into a ShoutcastInfo. The page's body is one line:
 * current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title
 */
final class Downloader extends MetadataTask<String, ShoutcastInfo> {

    /**
     * Told on the main thread. A failed fetch calls onError with the stream's address and what went
     * wrong (-1 the page could not be read, -2 the server answered with an error status, -3 the
     * page is no status page), then onMetadata with null; a good one calls onMetadata alone.
     */
    interface DownloadListener {
        void onMetadata(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first argument is used.
        url = urls[0];
        String html;
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port but replaces its path with /7.html; a URL
            // with no port gives -1, which URL takes as the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends its stream instead of the page to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Allows 15 seconds each for connecting and for reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -2;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Stops when read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // Strips tags before splitting. "<body>3,1,10,100,5,128,A, B</body>" gives six numbers and
        // "A, B": the limit of 7 keeps commas inside the title.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // Fields are reordered for the constructor: status, current, unique, peak, max,
            // bitrate, title. Too few fields or a non-number throws and ends with code -3.
            return new ShoutcastInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6] : "");
        } catch (RuntimeException e) {
            error = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, error);
        }
        // Runs even after onError, so a failed fetch also passes null to onMetadata.
        listener.onMetadata(info);
    }
}
