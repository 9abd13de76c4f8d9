/*
 * Stand-in for the content and stream host that the app's data names (media.wannaone.test and
 * stream.wannaone.test). It is not the real server: a small local HTTP server for tests and the
 * start command, which point those host names at this machine with -Djdk.net.hosts.file.
 * It serves the files under a folder (tracks, m3u and pls playlists), the live stream at /live,
 * and the stream's status page at /7.html, built from the listeners that fetched the stream in the
 * last minute.
 */
package com.melsano.wannaone.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public class ContentHost {
    public static final int PORT = 8089;
    public static final int MAX_LISTENERS = 100;
    public static final int BITRATE = 128;

    private static ContentHost running;

    private final File root;
    private final HttpServer server;
    private final Set<String> listenerAddresses = new HashSet<>();
    private final Deque<Long> listenTimes = new ArrayDeque<>();
    private int peakListeners;
    /** When set, the status page answers 500, as a stream host that is down. */
    public volatile boolean statusDown;

    public ContentHost(File root, int port) throws IOException {
        this.root = root;
        // listens where the hosts file points the data's host names
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("media.wannaone.test"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The one host on {@link #PORT} serving stubs/content, started on first use. */
    public static synchronized ContentHost start() throws IOException {
        if (running == null) {
            File content = new File("stubs/content");
            if (!content.isDirectory()) content = new File("../stubs/content");
            running = new ContentHost(content.getCanonicalFile(), PORT);
        }
        return running;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                sendStatus(exchange);
            } else if (path.equals("/live")) {
                sendStream(exchange);
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        if (statusDown) {
            send(exchange, 500, "text/html", new byte[0]);
            return;
        }
        String title = new String(Files.readAllBytes(new File(root, "now_playing.txt").toPath()), StandardCharsets.UTF_8).trim();
        String line;
        synchronized (this) {
            while (!listenTimes.isEmpty() && listenTimes.peekFirst() < System.currentTimeMillis() - 60_000) listenTimes.removeFirst();
            int currentListeners = listenTimes.size();
            // Shoutcast v1: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
            line = currentListeners + "," + (currentListeners > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + BITRATE + "," + title;
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listenTimes.addLast(System.currentTimeMillis());
            peakListeners = Math.max(peakListeners, listenTimes.size());
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // The live stream is the whole live file sent once with a fixed length before the exchange
        // closes, whereas a Shoutcast live stream keeps sending audio with no end.
        send(exchange, 200, "audio/x-wav", Files.readAllBytes(new File(root, "live").toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) return "audio/x-wav";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }
}
