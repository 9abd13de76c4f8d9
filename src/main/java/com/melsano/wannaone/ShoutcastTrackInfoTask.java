/*
 * Fetches a stream server's status page in the background and delivers the parsed status, or an
 * error, to a StatusHandler on the UI thread. doInBackground builds the page URL from the stream
 * URL, reads the body and parses it. On any failure it returns null and leaves a message and the
 * body it read in two fields, which onPostExecute then reads, so a null result always means
 * onError. Each instance runs once, as AsyncTask requires, and the error fields belong to that
 * run.
 */
package com.melsano.wannaone;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, http://host:port/7.html for the stream's host and port,
 * and reads it into a ShoutcastStatus.
 */
public class ShoutcastTrackInfoTask extends TrackInfoTask<String, ShoutcastStatus> {

    public interface StatusHandler {
        void onStatusReceived(ShoutcastStatus info);
        void onError(String errMsg, String html);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    // Shoutcast v1 servers hand out 7.html only to clients that name a browser agent.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible; wannaone status reader)";

    /**
     * Called on the UI thread with exactly one of the two outcomes.
     */
    private final StatusHandler handler;
    private String errorMessage;
    private String errorHtml;

    public ShoutcastTrackInfoTask(StatusHandler handler) {
        this.handler = handler;
    }

    /**
     * Only the scheme and the authority (host, port and any user info) survive: a stream at
     * host:8089 with path /live gives host:8089/7.html under the same scheme. A URL without a
     * scheme falls back to http.
     */
    static String statusPageUrl(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        String authority = uri.getEncodedAuthority();
        return (uri.getScheme() != null ? uri.getScheme() : "http") + "://" + authority + "/7.html";
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        String body = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statusPageUrl(urls[0])).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            // From 400 up, HttpURLConnection throws on getInputStream and puts the body on the
            // error stream instead, so the error page can still be handed to onError.
            // getErrorStream can return null, and then body stays null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in != null ? read(in) : null;
            // Any code other than 200 counts as failure, including other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = "HTTP " + code;
                errorHtml = body;
                return null;
            }
            return ShoutcastStatus.parse(body);
        } catch (IOException | RuntimeException e) {
            errorMessage = String.valueOf(e.getMessage());
            errorHtml = body;
            return null;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (status != null) {
            handler.onStatusReceived(status);
        } else {
            handler.onError(errorMessage, errorHtml);
        }
    }
}
