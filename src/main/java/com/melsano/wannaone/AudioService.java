/*
 * Owns one MediaPlayer at a time and drives it through the Stopped, Preparing, Playing and Paused
 * states for the track under the held Playlist's cursor. onStartCommand turns start intents into
 * actions. play() releases any old player and prepares a new one asynchronously, and onPrepared,
 * onCompletion and onError bring control back while ignoring callbacks from players that have been
 * replaced. Every state change is copied into the playlist's playerState and broadcast locally,
 * and a tick broadcasts the position while playing. A request for a playlist the service does not
 * hold waits in the pending fields until a playlist manager hands that playlist over through the
 * static hooks, which post their work to the main thread.
 */
package com.melsano.wannaone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background through MediaPlayer: assets (relative to the
 * playlist's folder), remote files and live streams. Started with the play, pause, stop, next and
 * previous actions and bound by the screens; it reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are broadcast and stored in preferences, so they must stay as they are. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String ACTION_PLAY = "com.melsano.wannaone.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.melsano.wannaone.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.melsano.wannaone.audio.action.STOP";
    private static final String ACTION_NEXT = "com.melsano.wannaone.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.melsano.wannaone.audio.action.PREVIOUS";
    /**
     * Prefix of every extra key, used both for incoming start intents and for outgoing broadcasts.
     */
    private static final String EXTRA = "com.melsano.wannaone.extra.";
    private static final String BROADCAST = "com.melsano.wannaone.broadcast.";
    /**
     * Period of positionTick, so a position broadcast is at most about one second old while
     * playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The created service, which the playlist managers' hooks reach from their worker thread. */
    private static volatile AudioService instance;

    /** Start offset (ms) of the next track to play. */
    int startPosition;
    /**
     * When set, setPlaylist starts a playlist that is handed to a stopped service.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Bound to the main looper, so positionTick and the Runnables posted by the hooks run on the
     * main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** A play request for a playlist the service does not hold, waiting for that playlist to load. */
    private String pendingPlaylistId;
    /**
     * Used only when pendingTitle is null or the title is found at this index or nowhere in the
     * loaded list.
     */
    private int pendingIndex;
    private String pendingTitle;

    /**
     * Re-posts itself only while Playing with a player. A pause, stop or release therefore ends
     * the loop even if a run is already queued.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing && player != null) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published last, after handler and broadcastManager exist, because the static hooks use
        // service.handler as soon as instance is non-null.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Releases the player and removes the tick before the static reference is cleared.
        release();
        // Clears the reference only if no newer service object has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent leaves action null, so no branch matches and the service only returns.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // The default index is the held playlist's cursor, which may be -1, or 0 when there is
            // no playlist.
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            // Example: the service holds playlist A. A request for B goes to requestPlaylist; a
            // request for A, or one without an id, plays directly.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent.getStringExtra(EXTRA + "TITLE"),
                        intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            } else {
                // Without a cursor (-1) the playlist starts at its first track.
                play(Math.max(index, 0), false);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Acts only while Playing; a track that is still Preparing cannot be paused and keeps
            // preparing.
            if (state == PlayerState.Playing) {
                player.pause();
                // A resume within the tick's delay would otherwise run a second tick loop.
                handler.removeCallbacks(positionTick);
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
            // Compared after the move to tell whether it changed anything.
            final int before = playlist.getCurrentIndex();
            if (ACTION_NEXT.equals(action)) {
                // Uses MANUAL, so ONE_TRACK does not hold the cursor, and the last track keeps the
                // cursor instead of clearing it to -1.
                playlist.moveNext(Playlist.AddReason.MANUAL);
            } else {
                playlist.movePrevious();
            }
            // At either end of the list without ALL_TRACKS the cursor stays, and so does the track.
            if (playlist.getCurrentIndex() != before) {
                // restart is true, so the track at the new index starts over and never takes the
                // resume path.
                play(playlist.getCurrentIndex(), true);
            }
        }
        // Not sticky: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index. A paused track at that index resumes, and one already
     * playing or preparing goes on, unless restart is set.
     */
    private void play(final int index, final boolean restart) {
        // Also covers index -1 and an empty playlist. The error is broadcast and the state is left
        // as it was.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        final AudioItem item = playlist.getTrack(index);
        // Resume path: the same player, the same item, and the index already under the cursor.
        // Paused resumes; Playing or Preparing returns untouched; only Stopped falls through to a
        // fresh start.
        if (!restart && player != null && AudioItem.areSame(item, currentItem) && playlist.isCurrentIndex(index)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                // Starts again the position loop that the pause removed.
                handler.post(positionTick);
            }
            if (state != PlayerState.Stopped) {
                return;
            }
        }
        // Releasing first stops the tick, and a replaced player's late callbacks fail the
        // mediaPlayer != player checks.
        release();
        // When the index changes, this also moves the track to the front of a shuffled order of
        // play.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Falls back to the url when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Both track broadcasts go out before STATE_CHANGED reports Preparing.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                // Example: folder "songs" and url "a.mp3" open "songs/a.mp3"; a null or empty
                // folder opens "a.mp3".
                final String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url;
                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // Offset and length are needed because the asset descriptor points into the
                    // package file that holds every asset.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Asynchronous: onPrepared starts the track, or onError reports the failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + item.url, e);
            fail();
        }
    }

    /**
     * Clearing currentItem means a later play() can never take the resume path, and
     * getNowPlayingText falls back to the no-track text.
     */
    private void stop() {
        release();
        currentItem = null;
        nowPlayingText = null;
        setState(PlayerState.Stopped);
    }

    /** Stops after an error and reports it with the track's title. */
    private void fail() {
        // Read before stop() clears nowPlayingText.
        final String name = nowPlayingText;
        stop();
        broadcastError(getString(R.string.error_playing_track, name));
    }

    /**
     * Leaves state, currentItem and nowPlayingText unchanged; callers set those themselves.
     */
    private void release() {
        if (handler != null) {
            handler.removeCallbacks(positionTick);
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Ignores a player that has been replaced since its prepareAsync.
        if (mediaPlayer != player) {
            return;
        }
        // Applies a seek made while Preparing. Example: seekTo(30000) during preparation starts
        // the track at 30 s, and the reset makes the next track start at 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(PlayerState.Playing);
        // Starts the position loop; its first broadcast comes on a later turn of the main loop.
        handler.post(positionTick);
    }

    /** Goes on by the repeat and shuffle rules, or stops when the playlist says so. */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // With no playlist, or in MANUAL auto mode, the service stops after the track.
        if (playlist != null && playlist.autoMode == Playlist.AutoMode.AUTOMATIC) {
            // With TRACK_ENDED, ONE_TRACK keeps the cursor so the track replays, and the end of a
            // non-repeating list clears the cursor to -1, which leads to stop().
            playlist.moveNext(Playlist.AddReason.TRACK_ENDED);
            if (playlist.getCurrentIndex() >= 0) {
                // restart is required: a ONE_TRACK replay has the same item and index while the
                // state is still Playing, so the resume path would otherwise just return.
                play(playlist.getCurrentIndex(), true);
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // Errors from a replaced player are swallowed.
        if (mediaPlayer == player) {
            Log.w(TAG, "media player error " + what + "/" + extra);
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Asks the owning playlist manager to load the playlist; onPlaylistLoaded then plays the track. */
    private void requestPlaylist(final String playlistId, final int index, final String title, final PendingIntent loadIntent) {
        // With no way to load the playlist the request fails at once, and any older pending
        // request is kept.
        if (loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // A newer request overwrites an older pending one; only the last request is honoured.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;
        try {
            // The loaded playlist arrives later through onPlaylistLoaded and is matched by id.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // Clears the pending id so that a later, unrelated load does not start playback.
            pendingPlaylistId = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /** Called by a playlist manager (worker thread) with a freshly loaded playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Reads the volatile field once, so the null check and the post use the same service.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Hands the work to the main thread, where all other playback state is changed.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    private void playlistLoaded(final Playlist loaded) {
        // Only the playlist of the pending request starts playback; any other load can at most
        // replace the held copy.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            // Example: a request for index 2 titled "X". If track 2 of the loaded list has another
            // title and track 5 is "X", the index becomes 5; if no track is "X", it stays 2.
            int index = pendingIndex;
            final AudioItem item = loaded.getTrack(index);
            // The title names the requested track in case the saved order differs.
            if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
                for (int i = 0; i < loaded.getTrackCount(); i++) {
                    if (pendingTitle.equals(loaded.getTrack(i).title)) {
                        index = i;
                        break;
                    }
                }
            }
            pendingPlaylistId = null;
            // setPlaylist stops a different playing playlist; play() then restarts at the chosen
            // index.
            setPlaylist(loaded);
            play(index, true);
        } else if (state != PlayerState.Stopped && loaded.matches(playlist)) {
            // Keeps playing, from now on on the loaded copy of the same playlist.
            setPlaylist(loaded);
        }
    }

    /**
     * Called by a playlist manager (worker thread) with the playlist as it was before it was
     * expanded. A stopped service lets go of that outdated track list, so the expanded one is
     * handed over next; a playing one keeps it until then.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Compares with the playlist held at the time the Runnable runs, not at the
                    // time the hook was called.
                    if (service.state == PlayerState.Stopped && expanded.matches(service.playlist)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist without starting it (unless auto-play is set). The same playlist in
     * another object keeps the playing track, with its cursor moved onto it; another playlist
     * stops the playback.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        // The same object changes nothing and also skips the autoPlay start below.
        if (newPlaylist == playlist) {
            return;
        }
        // currentItem is non-null only between play() and stop(), so this branch keeps a loaded
        // track going on the new object of the same playlist.
        if (newPlaylist != null && currentItem != null && newPlaylist.matches(playlist)) {
            if (!AudioItem.areSame(newPlaylist.getCurrentTrack(), currentItem)) {
                // Looks the item up with areSame first and then by url. If both fail, the index -1
                // clears the new playlist's cursor.
                final int index = newPlaylist.indexOf(currentItem);
                newPlaylist.setCurrentIndex(index >= 0 ? index : newPlaylist.indexOfUrl(currentItem.url));
            }
        } else if (state != PlayerState.Stopped) {
            stop();
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // Copies the state into the new object, because setState only updates the playlist
            // held at that moment.
            playlist.playerState = state;
            if (autoPlay && state == PlayerState.Stopped && playlist.getTrackCount() > 0) {
                // Starts at the cursor, or at the first track when the cursor is -1.
                play(Math.max(playlist.getCurrentIndex(), 0), true);
            }
        }
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    /** Position in ms, or -1 when no track is loaded. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, or -1 when no track is loaded or it has no length (a live stream). */
    public int getDuration() {
        // A duration of zero or less from the player, as for a live stream, is reported as -1.
        final int duration = hasTrack() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public boolean hasTrack() {
        // Preparing is excluded, so position and duration are read only from a prepared player.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing from the network rather than from a file on the device. */
    public boolean isStreaming() {
        return hasTrack() && currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText() {
        // stop() clears nowPlayingText, so a stopped service shows the no_track string.
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Seeks the loaded track; while it is preparing the position is kept for its start. */
    public void seekTo(final int millis) {
        // The new position is broadcast at once instead of waiting for the next tick.
        if (hasTrack()) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else if (state == PlayerState.Preparing) {
            // While Preparing, the seek is kept for onPrepared; while Stopped, it is dropped.
            startPosition = millis;
        }
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and the getters below then report OFF and
        // SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * The action getters let clients build start intents with the private action strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private void setState(final PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy in step, so holders of the playlist see the player state.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcastPosition(final int millis) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
    }

    private void broadcastError(final String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(final Intent intent) {
        // Added to every broadcast, so a receiver's filter must list CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
