/*
 * onHandleIntent reads the track, its asset folder and the sound type, then picks the storage path
 * by API level. It sets the default only when that path returns a content Uri. copyToFolder and
 * copyToMediaStore both build their row with describe and fill the data through copy, which
 * streams the track and closes the output. Any IOException or RuntimeException leads to the error
 * broadcast, so each intent ends in exactly one of the two broadcasts.
 */
package com.melsano.wannaone;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. On a worker thread it
 * copies the track (an asset of the playlist folder, or a file at a url) into the shared folder
 * for that sound type, registers the copy with the media store and makes it the default. It
 * broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extras: AUDIO_ITEM holds a parcelable AudioItem, AUDIO_FOLDER the asset folder,
     * RINGTONE_TYPE a RingtoneManager TYPE_ constant.
     */
    public static final String AUDIO_ITEM = "com.melsano.wannaone.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.melsano.wannaone.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.melsano.wannaone.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions sent only through LocalBroadcastManager, so a receiver must register there to hear
     * them.
     */
    public static final String RINGTONE_SET = "com.melsano.wannaone.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.melsano.wannaone.SetRingtoneService.ERROR";

    /**
     * Applied to connecting and to each read; a stalled download throws an IOException after 15
     * seconds and ends in ERROR.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Becomes true only after setActualDefaultRingtoneUri returns, so a failure at any step
        // still reports ERROR.
        boolean set = false;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // A missing type means ringtone.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // An item without a url has nothing to copy and falls through to ERROR.
            if (item != null && item.url != null && item.url.length() > 0) {
                // From API 29 the file is placed by the media store through RELATIVE_PATH instead
                // of being written to a path.
                Uri uri = Build.VERSION.SDK_INT >= 29
                        ? copyToMediaStore(item, folder, type)
                        : copyToFolder(item, folder, type);
                if (uri != null) {
                    // Writes a system setting; if the app may not, the RuntimeException thrown is
                    // caught below and reported as ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    private static String getFolderForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            // Any other type, including TYPE_RINGTONE, goes to the ringtones folder.
            default: return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getFileName(AudioItem item) {
        // E.g. a url ending in /audio/bell.mp3 gives bell.mp3, and one with no path gives "track";
        // the name serves as file name, display name, title fallback and the basis of the MIME
        // guess.
        String name = Uri.parse(item.url).getLastPathSegment();
        return name != null && name.length() > 0 ? name : "track";
    }

    /** Up to API 28: the copy is written to the shared folder and registered by its path. */
    private Uri copyToFolder(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getFolderForType(type));
        // mkdirs returning false while the directory is still missing means it cannot be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(dir, getFileName(item));
        // Replaces any file of the same name; copy closes the stream.
        copy(item, folder, new FileOutputStream(target));

        String path = target.getAbsolutePath();
        ContentValues values = describe(item, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        // Read after copy has closed the stream, so it is the full size.
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        ContentResolver resolver = getContentResolver();
        // Chooses the audio table that matches where the path lies.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // An earlier copy at the same path is replaced by this one.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // insert returns null if the store refuses the row, and onHandleIntent then reports ERROR.
        return resolver.insert(table, values);
    }

    /** From API 29: the media store creates the entry in the shared folder, then gets the data. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        ContentValues values = describe(item, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(item));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getFolderForType(type));
        ContentResolver resolver = getContentResolver();
        // Unlike copyToFolder, a refused insert throws here; both cases end in ERROR.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store refused " + item.url);
        }
        OutputStream out = resolver.openOutputStream(uri);
        if (out == null) {
            throw new IOException("Cannot write " + uri);
        }
        copy(item, folder, out);
        return uri;
    }

    private ContentValues describe(AudioItem item, int type) {
        // Guessed from the file name's extension; an unknown or missing extension falls back to
        // audio/mpeg.
        String mimeType = URLConnection.guessContentTypeFromName(getFileName(item));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : getFileName(item));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // For each of the three types exactly one flag is true, so the entry is listed under that
        // sound category, and IS_MUSIC marks it as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** Copies the track, an asset of the playlist folder or a file at a url, then closes out. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 fails the copy, so an error page is never saved as the
                // track.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
                }
                in = connection.getInputStream();
            }
            // Copies in 8 KB chunks until read returns -1, so the whole track is never held in
            // memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // out is closed on every path, including failure, because both callers leave closing
            // it to copy.
            out.close();
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
