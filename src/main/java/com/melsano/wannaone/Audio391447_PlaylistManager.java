/*
 * Runs playlist loading, expansion and saving as queued background work, driven by intents whose
 * actions carry the LOAD, EXPAND, SAVE or CANCEL suffix. LOAD reads a stored playlist through a
 * PlaylistStore and can reject it as stale, EXPAND builds a new playlist from four string-array
 * resources through a PlaylistExpander and may save it, and SAVE writes the static current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll it through getStatus and its helpers. Outcomes
 * go out as local broadcasts, and errors carry the status name. CANCEL is handled on the main
 * thread in onStartCommand, which flags the live loader and expander fields that the worker thread
 * checks.
 */
package com.melsano.wannaone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so LOAD,
 * EXPAND and SAVE never overlap within one service instance.
 */
public class Audio391447_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name so receivers can tell failure kinds apart.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store from the latest read or write, so that onStartCommand and onDestroy can set
     * its cancel action from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND
     * this instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances; LOAD and EXPAND replace it on success, and SAVE
     * and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    public Audio391447_PlaylistManager() {
        super("Audio391447_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio391447_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast sent from onHandleIntent and the save and error
        // paths goes through this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is writing is left alone so the save can finish when the service is
        // destroyed; a running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelAction = Playlist.PlaylistStore.CancelAction.CANCEL;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is checked here rather than in onHandleIntent, because queued intents reach
            // the worker only after the current LOAD or EXPAND returns, which would be too late to
            // stop it.
            if ((Audio391447_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelAction = Playlist.PlaylistStore.CancelAction.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; when the worker reaches it, the empty
        // CANCEL branch in onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio391447_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio391447_PlaylistManager.getExtraPrefix() + "FILENAME");
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(Audio391447_PlaylistManager.getExtraPrefix() + "MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // The load counts only if no CANCEL arrived and neither the loader nor the
                    // expander reports cancellation; otherwise CANCELLED_LOADING replaces whatever
                    // status loadPlaylist set.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())
                            ) {
                        // A null playlist can mean STALE, NOT_FOUND, or ERROR_LOADING (also for a
                        // loader that failed without an exception). The STATUS extra tells
                        // receivers which one it was.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast
                                        .setAction(Audio391447_PlaylistManager.getBroadcastActionPrefix() + "PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist get the loaded one.
                                Audio391447_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "FILENAME", filename);
                                broadcast.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction(Audio391447_PlaylistManager.getBroadcastActionPrefix() + "PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "STATUS", this.status.name());
                            broadcast.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ((Audio391447_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist  = Audio391447_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    String playlistId = playlist.id;

                    Playlist newPlaylist = null;
                    // A missing resource-id extra becomes 0, and that id is then passed to
                    // getStringArray unchanged.
                    int filesResId = intent.getIntExtra(Audio391447_PlaylistManager.getExtraPrefix() + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(Audio391447_PlaylistManager.getExtraPrefix() + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(Audio391447_PlaylistManager.getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(Audio391447_PlaylistManager.getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(Audio391447_PlaylistManager.getExtraPrefix() + "FILENAME");

                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(Audio391447_PlaylistManager.getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);

                    // This cancel check runs before the expander is created, so a CANCEL that
                    // arrived earlier ends the expansion without touching resources.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // Kept in the field rather than a local so CANCEL and onDestroy can
                            // call cancel on it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.version);

                            if (expander != null) {
                                // The four arrays are passed to expand in this order: files,
                                // titles, descriptions and then track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                // The expanded playlist receives the current playlist's connection
                                // settings (timeouts, user agent, redirects) for its fetches.
                                expander.connectTimeout = playlist.connectTimeout;
                                expander.userAgent = playlist.userAgent;
                                expander.readTimeout = playlist.readTimeout;
                                expander.maxRedirects = playlist.maxRedirects;

                                // A null result from getResult leads to ERROR_EXPANDING below,
                                // unless the expander reports that it was cancelled.
                                newPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypeStrings)
                                        .getResult();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast
                                        .setAction(Audio391447_PlaylistManager.getBroadcastActionPrefix() + "PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio391447_PlaylistManager.setCurrentPlaylist(newPlaylist);
                                broadcast.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // When saving follows, savePlaylist moves the status from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING, so pollers see the save
                            // outcome last.
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expansion needs a current playlist from an earlier LOAD or EXPAND; without
                    // one, the error broadcast carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ((Audio391447_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                Playlist playlist  = Audio391447_PlaylistManager.getCurrentPlaylist();

                String filename = intent.getStringExtra(Audio391447_PlaylistManager.getExtraPrefix() + "FILENAME");

                // A missing current playlist or filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ((Audio391447_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the data is fresh, setting the status to
     * FRESH. A stale file, a failed read, a missing file or an IOException returns null with the
     * matching status; a cancelled read returns null and leaves the status as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);

                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        long playlistAge = now - loader.savedTimeMillis;

                        // A playlist counts as stale if its age is above the limit or negative,
                        // which happens when the saved time lies in the future. For example, with
                        // the one-day limit of 86400000 ms, a file saved 25 hours ago has an age
                        // of 90000000 ms and is STALE. A limit of 0 or less turns the check off.
                        if (maxAgeMilliSecs > 0

                                && (playlistAge < 0
                                || playlistAge > maxAgeMilliSecs

                        )) {
                            this.setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.toPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else { this.setStatus(PlaylistStatus.ERROR_LOADING); }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist with a new store and broadcasts PLAYLIST_SAVED on success. A null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so CANCEL can still set its cancel action, while
            // onDestroy skips it during SAVING.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(Audio391447_PlaylistManager.getBroadcastActionPrefix() + "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);

                    // Returns early so the error path after this block runs only when the write
                    // was skipped or failed.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field and the shared-preferences copy together. The preferences write uses
     * commit, which is synchronous, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The preferences file is named after the action prefix without its trailing dot, so
        // getStatus must build the name the same way to read the same file.
        SharedPreferences sharedPreferences = getSharedPreferences(
                Audio391447_PlaylistManager.getActionPrefix().substring(0, Audio391447_PlaylistManager.getActionPrefix().length() - 1),
                ContextWrapper.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until some setStatus call has written a STATUS key. The value reflects the
     * last status any instance wrote, even after that service has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                Audio391447_PlaylistManager.getActionPrefix().substring(0, Audio391447_PlaylistManager.getActionPrefix().length() - 1),
                ContextWrapper.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio391447_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status rather than the field, so they work from any
     * ContextWrapper without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio391447_PlaylistManager.getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio391447_PlaylistManager.getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the maximum age to 0, which turns off the stale check in loadPlaylist, unlike the
     * one-day default used when the extra is missing.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent;

        intent = new Intent(
                Audio391447_PlaylistManager.getActionPrefix() + "action.LOAD",
                null,
                context,
                Audio391447_PlaylistManager.class
        );

        intent.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "FILENAME", filename);
        intent.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id extras
     * are added only when they are not null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio391447_PlaylistManager.getBroadcastActionPrefix() + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "STATUS", this.status.name());

        if (filename != null) {
            broadcast.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(Audio391447_PlaylistManager.getExtraPrefix() + "PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Public so callers can build the action strings; the last character is dropped to form the
     * preferences file name.
     */
    public static String getActionPrefix() {
        return "com.melsano.wannaone.Audio391447.PlaylistManager.";
    }

    private static String getBroadcastActionPrefix() {
        return "com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.";
    }

    /**
     * Extra keys use this prefix, which differs from the action prefix, so senders and receivers
     * must use these exact key strings.
     */
    private static String getExtraPrefix() {
        return "com.melsano.wannaone.PlaylistManager.extra.";
    }
}
