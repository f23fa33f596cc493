package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Stands in for the Shoutcast (v1) radio server and the web server that the screens' network
 * entries name. On 127.0.0.1 it serves the status page /7.html (the line the app's Downloader reads:
 * the listeners it serves, with the settings of shoutcast.properties), the live stream /stream (an
 * audio file, looped until the listener goes), the audio files of a folder under /audio/ (URL
 * tracks) and an M3U playlist at /playlist.m3u.
 * Start from the project root: java stubs/shoutcast/ShoutcastServer.java [properties file]
 */
public final class ShoutcastServer {
    /** The client address of each listener that /stream serves now, and the most served at once. */
    private static final List<String> listeners = new ArrayList<String>();
    private static int peak;

    public static void main(String[] args) throws IOException {
        final Properties settings = new Properties();
        InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/shoutcast/shoutcast.properties");
        settings.load(in);
        in.close();
        final File audioDir = new File(settings.getProperty("audio.dir"));
        final byte[] stream = Files.readAllBytes(new File(settings.getProperty("stream")).toPath());
        final long streamMillis = Long.parseLong(settings.getProperty("stream.millis"));
        final byte[] playlist = Files.readAllBytes(new File(settings.getProperty("playlist")).toPath());
        int port = Integer.parseInt(settings.getProperty("port"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // current listeners, stream status, peak, max, unique listeners, bitrate, song title
                String line;
                synchronized (listeners) {
                    // The status field and song title are fixed settings, unlike a real Shoutcast
                    // v1 server, which reports 1 only while a source is broadcasting and gives the
                    // current song's title.
                    line = listeners.size() + "," + settings.getProperty("online") + "," + peak + ","
                            + settings.getProperty("max") + "," + new HashSet<String>(listeners).size() + ","
                            + settings.getProperty("bitrate") + "," + settings.getProperty("title");
                }
                send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes("UTF-8"), 0);
            }
        });
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                synchronized (listeners) {
                    listeners.add(address);
                    peak = Math.max(peak, listeners.size());
                }
                try {
                    // Loops one file at its own pace instead of relaying a live source, so every
                    // listener hears the same recording from its start.
                    send(exchange, 200, "audio/ogg", stream, streamMillis);
                } finally {
                    synchronized (listeners) {
                        listeners.remove(address);
                    }
                }
            }
        });
        server.createContext("/audio/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(audioDir, new File(exchange.getRequestURI().getPath()).getName());
                if (file.isFile()) {
                    send(exchange, 200, "audio/ogg", Files.readAllBytes(file.toPath()), 0);
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"), 0);
                }
            }
        });
        server.createContext("/playlist.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "audio/x-mpegurl", playlist, 0);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Shoutcast stand-in: http://127.0.0.1:" + port + "/ (7.html, stream, audio/, playlist.m3u)");
    }

    /**
     * Sends body once, or with loopMillis > 0 again and again, once every loopMillis (its playing
     * time), the way a radio server keeps pace with the broadcast.
     */
    static void send(HttpExchange exchange, int status, String type, byte[] body, long loopMillis) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, loopMillis > 0 ? 0 : body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            do {
                out.write(body);
                out.flush();
                Thread.sleep(loopMillis);
            } while (loopMillis > 0);
        } catch (IOException e) {
            // The listener went away.
        } catch (InterruptedException e) {
            // The server stops.
        } finally {
            exchange.close();
        }
    }
}
