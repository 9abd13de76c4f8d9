package com.melsano.wannaone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio activity. Holds a list of audio tracks.
 */
public class Audio377215 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * One resolver is shared by every instance of this screen; isParentReachable hands it this
     * activity and the fixed key "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentResolver helper = new AndromoActivity.ParentResolver();
    @Override protected boolean isParentReachable() { return helper.isReachable(this, "material"); }

    /**
     * The base activity receives the parent class names from a string-array resource rather than
     * from code, so changing the parent chain means editing that array.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * These one-line overrides feed the base activity: the analytics title comes from a string
     * resource, the analytics type is the literal "Audio", no custom window colour is handled, the
     * screen is a list rather than a detail page, its layout is audio_main and a toolbar is used.
     */
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio377215_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean isToolbarEnabled() { return true; }

    private static boolean enabledByDefault = true;

    /**
     * Passed as the maximum age in the playlist manager's LOAD intent; 86,400,000 ms is 24 hours.
     * onCreate passes 0 instead when a track-info dialog or fetch is being restored, and onRestart
     * always passes this value.
     */
    private static final long MAX_FILE_AGE_MILLISECS = 86400000L;

    /**
     * Name handed to the cache service's mergeAndDelete when the cache service connects, while
     * STATUS_FILENAME becomes its current file.
     */
    private static final String CACHE_FILENAME = "Audio377215_cache.dat";
    /**
     * Base path given to every PlaylistExpander built here, and the asset folder used for asset
     * tracks when no playlist is loaded yet.
     */
    private static final String PLAYLIST_BASE_URI_PATH = "Audio377215/playlist_841265_750743_377215";
    /**
     * Saved playlist file name shared by the LOAD, SAVE and EXPAND requests and by the reload
     * intent built for cache-and-play, so all of them read and write the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio377215_playlist.json";
    private static final String STATUS_FILENAME = "audio_cache.dat";
    /**
     * Name of the shared preferences file that stores the shuffle and repeat modes, each saved as
     * its enum constant name under the two keys below.
     */
    private static final String STATUS_PREFS = "com.melsano.wannaone.AudioActivity";
    private static final String STATUS_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATUS_PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes under them and onCreate reads
     * them back, so renaming one on only one side loses that value after recreation.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Scroll offset of the track-info dialog, stored only while that dialog is showing; onCreate
     * reads it with a default of 0.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Remembers that a refresh spinner was requested before the refresh menu item existed, so the
     * next onCreateOptionsMenu can start it.
     */
    private static final String START_PROGRESS_WHEN_ACTION_BAR_READY
                                                        = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * The three ringtone groups double as permission request codes: requestRingtonePermission,
     * onRequestPermissionsResult and onActivityResult switch on these values to choose the
     * RingtoneManager type.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_RINGTONE = 2;
    private static final int CONTEXT_MENU_ALARM_RINGTONE = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Each context-menu item carries its action in the group id and the track index in the item
     * id; onCreateContextMenu adds only the track-info, ringtone, notification, alarm and share
     * groups, and onContextItemSelected also handles the cache and playback groups whenever an
     * item carries them.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_GET = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_QUEUE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Showing this dialog is what starts a track-info fetch: onPrepareDialog reads pendingItem and
     * launches the matching background task.
     */
    static final int PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int WRITE_SYSTEM_SETTINGS_CODE = 50;

    // Item whose track information is being fetched
    AudioItem pendingItem;
    /**
     * The fetch in flight for pendingItem; it is cleared when a result arrives and cancelled from
     * the progress dialog's cancel listener, cancelQueryTrackInfoTask and onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * True when the track resource arrays describe a playlist the manager must expand or load; it
     * gates the reload in onRestart, the save in onStop and the refresh menu item, and survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or the service connection starts track 0; onCreate resets it
     * to false.
     */
    private boolean resumeFromStart;
    private boolean retainingConfig;

    /**
     * Set by startRefreshAnimation when the refresh menu item is not available yet, and cleared
     * once the spinner is shown or stopped.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once refreshPlaylistView or the service connection has acted on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Track-info dialog state; these fields are saved in the bundle so a recreated screen can show
     * the dialog again with the same text and scroll position.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Url of the last stream whose status request failed; written from the task's error callback,
     * hence volatile, and read by hasNewTrackInfo to skip asking that url again.
     */
    volatile String lastBadUrl;
    /**
     * Resolved once from AppInfo and used for the station name in share text when nothing about
     * the track is known.
     */
    int stationId = -1;

    //-- Appearance ------------------------------------------------------------------------------

    private int primaryColor = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; the on state uses
     * primaryColor, which tells the two states apart.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Feature switches: the first four decide which context-menu entries are added and whether
     * their handlers act, and showShareAction decides whether the share item is pinned to the
     * toolbar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;


    /**
     * serviceBinding marks a bindService call whose connection has not arrived; serviceBound marks
     * an established connection. onStart binds only when both are false and onStop unbinds when
     * either is true.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Taken from the binder's serviceRef in onServiceConnected; it stays null until then and is
     * set to null in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Last text given to setTrackTitle; several places compare it with the no_track string to tell
     * a blank control bar from a message worth keeping, and it is saved in the bundle.
     */
    private String statusText;

    //-- Timers ----------------------------------------------------------------------------------

    private boolean blinkVisible = false;
    /**
     * Each tick flips time_current between visible and invisible, which makes the elapsed time
     * blink; it is started when the service reports Paused and stopped by stopProgressTimer and
     * onDestroy.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is filled lazily by setTimeCurrent, so ticks before that lookup do
            // nothing.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the first tick hides the label and sets the flag, the
                // second shows it again, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing and moves the seek bar and elapsed-time
     * label; it stops rescheduling itself once the service is missing, the seek bar has been
     * cleared in onStop or playback has stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service knows no position yet, so the label falls
                    // back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting here rather than using a fixed timer means a paused or stopped
                        // service ends the chain by itself.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //== Request codes =============================================================================
    private int permissionRequestCode = -1;
    private int permissionRequestValue = -1;

    //-- Saved data ------------------------------------------------------------------------------

    private CacheSyncTask cacheSyncTask;

    //-- Player ----------------------------------------------------------------------------------

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheTracker cacheTracker;

    /**
     * Inflated once when the track-info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;


    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    private MenuItem refreshMenuItem;

    //-- Work objects ----------------------------------------------------------------------------

    private Playlist playlist;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Must be set in onCreate before onStart registers and onStop unregisters the receivers
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * View references found lazily by the setters; onStop clears trackTitleView and seekBar so
     * they are looked up again, and clearing seekBar ends the progressUpdater chain.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    //== Lifecycle events ==========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before onStart runs, because onStart registers all three receivers through this
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377215_activity_title);

        // Add the controls to the LinearLayout at the bottom of the activity layout...
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        // Replaces the stub with the music_controls layout; with NO_ID as the inflated id the
        // inflated root keeps the id from its own layout.
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlStub.inflate();
            if (musicControls == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Get the player buttons only if not set already
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        // Every transport control sends its clicks to onClick, which branches on the view id; a
        // control missing from the layout is simply not wired.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it can skip a full layout on each data change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is resolved only once per instance.
        if (stationId == -1) {
            stationId = AppInfo.getStationId(this);
        }

        // True when the bundle says the track-info dialog was visible or a fetch was still
        // pending; it is used below to request the saved playlist with a maximum age of 0.
        boolean showDialog;
        if (savedInstanceState != null) {
            showDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showDialog;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means the progress dialog and its fetch are being restored, which
            // counts as a dialog too.
            if (this.pendingItem != null) {
                showDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the last status text back on the control bar at once, before the service
            // reconnects and updateControls runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady
                    = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_BAR_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            showDialog = false;
        }

        Intent intent = getIntent();
        // A fresh launch takes the AutoPlayTrack extra, default -1 for none; the index is consumed
        // by refreshPlaylistView or by the service connection, whichever runs with both a playlist
        // and a bound service.
        if (intent != null) {
            // A recreated screen keeps its launching intent; its track has already played once.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so only code after this point can request playback from track 0.
        this.resumeFromStart = false;

        // When the manager is already busy loading or expanding, this screen requests nothing and
        // waits for its broadcast; only a fresh launch recomputes expandability, because a
        // recreated screen got it from the bundle.
        if (Audio377215_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio377215_track_types,
                        R.array.Audio377215_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh spinner is shown only while expanding, not while loading a saved file.
            if (Audio377215_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377215_track_types,
                    R.array.Audio377215_track_files);
            // An expandable playlist is requested from the saved file and arrives later through
            // PLAYLIST_LOADED, or through PLAYLIST_NOT_LOADED, which triggers an expand.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxFileAgeMillisecs = showingTrackInfo || showDialog ? 0 : MAX_FILE_AGE_MILLISECS;
                loadPlaylist(maxFileAgeMillisecs);
            } else {
                // A fixed playlist is built right here from the track files, titles, descriptions
                // and types arrays, with the stored shuffle and repeat modes and this class's name
                // as owner, which the cache-and-play intent later sends as the playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.basePath = PLAYLIST_BASE_URI_PATH;
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio377215_track_files,
                        R.array.Audio377215_track_titles,
                        R.array.Audio377215_track_descriptions,
                        R.array.Audio377215_track_types);
                tracksExpander.autoMode = Playlist.AutoMode.AUTOMATIC;
                tracksExpander.playlistMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerName = getClass().getName();
                this.playlist = tracksExpander.build();
                // On a first create the service is not bound yet, so refreshPlaylistView only
                // installs the adapter and the auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        }

        // While this screen is in front the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);

        // The current display rotation is recorded once per create.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyColorTheme for theme-derived colours, since no toolbar swatch has arrived
        // yet.
        applyColorTheme(-1);
    }

    /**
     * With -1 the primary tint is the foreground colour derived from the toolbar_theme attribute,
     * or stays unchanged when that attribute resolves to 0; any other value is used as given.
     * Because -1 is also the int value of opaque white (0xFFFFFFFF), a swatch text colour of
     * exactly that value takes the theme path.
     */
    private void applyColorTheme(int newPrimaryColor) {
        if (newPrimaryColor == -1) {
            int playerColorThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (playerColorThemeId != 0) {
                this.primaryColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getBaseColor(this, playerColorThemeId));
            }
        } else {
            this.primaryColor = newPrimaryColor;
        }

        // The secondary tint starts equal to the primary one and is replaced only when the theme
        // attribute resolves, so without a theme both indicator states share one colour.
        this.secondaryColor = primaryColor;

        int playerColorThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (playerColorThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getBaseColor(this, playerColorThemeId), primaryColor);
        }

        // SRC_IN keeps each icon's shape from its alpha channel and replaces its colour with the
        // tint; play, pause, previous, next and both labels use primaryColor, the two indicators
        // secondaryColor.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Receives the toolbar's palette colours from the base activity: the swatch becomes the
     * control bar background, and the swatch text colour becomes the primary tint through
     * applyColorTheme, which runs even when no swatch was found.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
    {
        // -1 means no swatch, so the controls background is left unchanged.
        if (swatchRgb != -1) {
            this.swatchColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        // A text colour of -1 here makes applyColorTheme fall back to the theme colours.
        applyColorTheme(swatchTextRgb);
    }

    /**
     * Each start re-reads the playback mode, binds the playback service, registers the receivers
     * that onStop removed, and calls updateControls, which shows an empty control bar until the
     * connection arrives and calls updateControls again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);

        // The two flags keep a second bind from being issued while one is pending or established.
        if (!serviceBound && !serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.melsano.wannaone.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.melsano.wannaone.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, now-playing text, position, track and error broadcasts from the service
        // all go to AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsano.wannaone.broadcast.STATE_CHANGED");
            filter.addAction("com.melsano.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melsano.wannaone.broadcast.POSITION_CHANGED");
            filter.addAction("com.melsano.wannaone.broadcast.TRACK_CHANGED");
            filter.addAction("com.melsano.wannaone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone result broadcasts from SetRingtoneService go to SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
                IntentFilter ringtoneFilter = new IntentFilter("com.melsano.wannaone.SetRingtoneService.RINGTONE_SET");
                ringtoneFilter.addAction("com.melsano.wannaone.SetRingtoneService.ERROR");
                ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    this.broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
                }
        }

        // Loaded, not-loaded, saved, expanded and error broadcasts from this screen's playlist
        // manager go to PlaylistManagerReceiver; the action names carry the Audio377215 prefix, so
        // other screens' managers are not heard.
        if (playlistReceiver == null) {
                IntentFilter playlistFilter = new IntentFilter("com.melsano.wannaone.Audio377215.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistFilter.addAction("com.melsano.wannaone.Audio377215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistFilter.addAction("com.melsano.wannaone.Audio377215.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistFilter.addAction("com.melsano.wannaone.Audio377215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistFilter.addAction("com.melsano.wannaone.Audio377215.PlaylistManager.broadcast.ERROR");
                playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
                }
        }

        // Runs before the service is bound, so it disables the seek bar and shows the no_track
        // title until onServiceConnected calls it again.
        updateControls();
    }

    /**
     * Only an expandable playlist is refreshed on restart: when the manager's stored status is
     * EXPANDED it expands again, when it is SAVED it reloads the file with the 24-hour limit, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }
        AdHelper.refreshAds();
        PlaylistStatus status = Audio377215_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(MAX_FILE_AGE_MILLISECS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and player state are written on every pause, so refreshPlaylistView can
     * scroll back to listIndex later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * Called by the base activity when ads load late; the content ad is placed into the same
     * layout as in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);
    }

    /**
     * Undoes what onStart set up, after saving an expandable playlist unless the manager is
     * already saving or expanding it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy keeps the manager from receiving a second
        // playlist in the middle of its work.
        if (playlistExpandable && !Audio377215_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // cancel(true) lets the platform interrupt the background pass; the loop in CacheSyncTask
        // also checks isCancelled before each track.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service died, is unbound too.
        if (serviceBound || serviceBinding) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes the next update look the views up again, and a null seek
        // bar stops progressUpdater from reposting itself.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears startProgressWhenReady, so a spinner request does not carry over to the next
        // start.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here keeps a late result from showing a dialog on a destroyed screen.
        if (currentTask != null) { currentTask.cancel(true); currentTask = null; }
        this.pendingItem = null;
        this.audioService = null;
        // A paused track's blinking would otherwise go on against this screen's views.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * The empty body means nothing extra happens when the user leaves the screen through Home or a
     * similar action.
     */
    @Override
    protected void onUserLeaveHint() {}

    //== Config support ============================================================================

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked while the activity is being recreated for a configuration change; onPause resets
        // it to false.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate needs to restore the track-info flow and the control bar; the
     * pending item is parcelled only when a fetch is in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Cache any pending track information
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key "LastBad7Html" must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog is showing;
        // otherwise the key is absent and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollviewLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollviewLayout != null) {
                trackInfoScrollY = scrollviewLayout.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_BAR_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    //== Misc. helper methods ======================================================================

    private void expandPlaylist()
    {
        // Asks the manager service to rebuild the playlist from the track resource arrays, save
        // the result to PLAYLIST_FILENAME and report through PLAYLIST_EXPANDED, which
        // PlaylistManagerReceiver handles and which stops the spinner started here.
        Intent loadIntent = new Intent("com.melsano.wannaone.Audio377215.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio377215_PlaylistManager.class);

        // The playlist handed to the manager before the request is built without addTracks and
        // carries only the base path, auto mode, stored shuffle and repeat modes and owner name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.basePath = PLAYLIST_BASE_URI_PATH;
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio377215_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio377215_track_files);
        loadIntent.putExtra("com.melsano.wannaone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio377215_track_titles);
        loadIntent.putExtra("com.melsano.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio377215_track_descriptions);
        loadIntent.putExtra("com.melsano.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio377215_track_types);
        loadIntent.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Saving after the expansion means a later LOAD can find the file without expanding again.
        loadIntent.putExtra("com.melsano.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);

        // If the refresh item does not exist yet, this only records the request for
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Installs the adapter on first use or hands the current playlist to the existing one, scrolls
     * back to the saved list position, and then starts any requested auto-play or resume once both
     * a playlist and a bound service exist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        // This activity is passed in three argument slots of the adapter, together with the
        // playlist and the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio377215);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex is written by savePlaylistState; a first visit reads the default 0 and scrolls
        // to the top.
        SharedPreferences store = getPreferences(MODE_PRIVATE);
        if (store != null) {
            int listIndex = store.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the bound service; without them autoPlayTrack and
        // resumeFromStart are left for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // The requested track plays only when the service is stopped or is paused on a different
        // playlist, so a track paused in this same playlist is not restarted. Example:
        // autoPlayTrack 3 with the service paused on this playlist plays nothing, yet
        // autoPlayTrack becomes -1 and is not tried again.
        if (autoPlayTrack >= 0) {
            boolean playingCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }  else if (resumeFromStart) {
            // Same rule as auto-play, starting from track 0.
            boolean playingCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                playTrackAt(0);
            }
        } else {
            // With neither request pending there is nothing to reset, because resumeFromStart is
            // already false.
            return;
        }
        resumeFromStart = false;
    }

    /**
     * Tapping a row plays that row's track; a negative index, such as the RecyclerView's -1 for no
     * position, is ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0) {
            return;
        }

        playTrackAt(index);
    }

    /**
     * Moves the playlist's current index first, even when the service is not bound, then hands the
     * whole playlist to the service and asks it, through a play-action intent, to start the chosen
     * index from position 0 without auto-play.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The track is checked against the adapter's item at that index; with no adapter item or
        // no bound service nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(this.playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The intent's action and class come from the bound service itself, so it is addressed to
        // that same service.
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        serviceIntent.putExtra("com.melsano.wannaone.extra.TRACK_INDEX", index);
        startService(serviceIntent);

        // Clearing the cached title view makes the next updateControls fetch the now-playing text
        // again instead of keeping the old title.
        this.trackTitleView = null;
        // When audioService is set but the connection has been reported lost, the play intent is
        // also used to bind again; otherwise the controls are refreshed at once.
        if (!serviceBound) {
            this.serviceBinding = true;
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
        updateControls();
        }
    }

    /**
     * Private-mode preferences under STATUS_PREFS; the shuffle and repeat getters and setters all
     * read and write here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the screen's playlist, redraws the indicator,
     * stores the mode name and shows the toast when one is given; menu callers pass null and get
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, so the new mode is on disk before getRepeatMode is
                // next called, for example by onPrepareOptionsMenu.
                prefsEditor.putString(STATUS_PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The screen's playlist is reshuffled on every switch to SHUFFLE; the service's playlist is
     * reshuffled only when hasSameOrder reports a different order from the screen's, or when the
     * screen has no playlist.
     */
    private void setShuffleMode(Playlist.PlaylistMode newShuffleMode,
                                String toastText) {
        if (playlist != null) {
            playlist.playlistMode = newShuffleMode;
            if (newShuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = newShuffleMode;
            if (newShuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // When the service and the screen hold the same playlist object, the screen's
                // shuffle above has already reordered it.
                boolean needsShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREF_PLAYLIST_MODE, newShuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Enum.valueOf either
     * returns a constant or throws IllegalArgumentException for an unknown name, so the fallback
     * chain below runs only when getSharedPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(STATUS_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order: the screen's playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme for shuffle: the stored name, SEQUENTIAL by default, then the playlist, the
     * service and finally SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString(STATUS_PREF_PLAYLIST_MODE,
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row plus the playlist's player state and current index in
     * the activity's private preferences; refreshPlaylistView reads listIndex back to restore the
     * scroll.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, as with an empty list, gives -1 and is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    //== Options menu ==============================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu: the share item is pinned with its icon or removed, and the
        // refresh item is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before this menu existed is started now, because refreshMenuItem
            // has just been found.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base activity's three-argument overload, passing the inflater, the menu
        // and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        submenu = item != null ? item.getSubMenu() : null;
        if (submenu != null) {
            boolean sequentialMode = getShuffleMode()
                    == Playlist.PlaylistMode.SEQUENTIAL;
            int menuItemId = sequentialMode
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
            item = submenu.findItem(menuItemId);
            if (item != null) {
                item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        submenu = item != null ? item.getSubMenu() : null;
        if (submenu != null) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            int selectedItemId;
            // An unknown mode falls through to the OFF entry.
            switch (currentMode) {
                case ONE_TRACK: selectedItemId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: selectedItemId = R.id.repeat_mode_all; break;
                case OFF:
                default: selectedItemId = R.id.repeat_mode_off;
            }
            item = submenu.findItem(selectedItemId);
            if (item != null) {
                item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

  /**
   * Handles the toolbar entries; whatever is not marked handled goes to the base class as well.
   */
  @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch(itemId) {
            // Refresh saves the list position first, then asks the manager to expand the playlist
            // again.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // This entry shows the no_current_track message in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so their result comes from the base class's
            // onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // The repeat entries act only with a loaded playlist, even though setRepeatMode itself
            // tolerates a missing one.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text comes from the first source with content: the service's now-playing text
            // plus the item's url when it should be shared, then the playlist's current track, and
            // finally the station name.
            case R.id.share:
                String listeningToText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Text equal to the no_track string is treated as empty, so the fallback
                    // sources are used.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    // When both parts exist they are joined with a space: the listening_to string
                    // built from the title, then the url.
                    if (nowPlaying != null && nowPlaying.shouldShareUrl()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += nowPlaying.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track but the playlist has a current
                    // index.
                    listeningToText = describeTrack(playlist.getCurrentTrack());
                }

                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                            AppInfo.getStationName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);

                handled = true;
                break;
            // Stop is sent as an intent to the bound service's class with its stop action; with no
            // service the click is still reported handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist is loaded and that playlist matches the
     * service's; prev, next, the seek bar and the play/pause state depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist
                .matches(audioService.getPlaylist());
    }

    //== Context menu ==============================================================================

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Builds the long-press menu for one row; every entry gets the row index as its item id so
        // onContextItemSelected knows the track.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getTrack(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the index resolves to an item; otherwise the header
            // falls back to a generic title.
            menu.add(CONTEXT_MENU_TRACK_INFO, index,
                    0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, because a device without a phone has no
        // ringtone to set.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, index,
                0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_RINGTONE, index,
                0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_RINGTONE, index,
                0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index,
                0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id holds the track index and the group id holds the action. Example: an entry added
     * as group 4, id 7 shares track 7.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // -1 is not a track index this screen assigns, so it goes straight to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_QUEUE:
                playTrackAt(index);
                break;

            // Storing pendingItem before showDialog matters: onPrepareDialog reads it to choose
            // and start the fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getTrack(index);
                    if (trackItem != null) {
                        trackItem.trackType.isLiveStream();
                        this.pendingItem = trackItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            // Setting any of the three sound types is a two-step check: first the system
            // write-settings permission, via the settings screen if needed, and then storage
            // permission in requestRingtonePermission.
            case CONTEXT_MENU_RINGTONE:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_RINGTONE:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_RINGTONE:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_ALARM_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_RINGTONE, index);
                    }
                }
                break;

            // Shares the selected track described by describeTrack, with the station name as
            // fallback; a missing item or playlist shows an error message instead.
            case CONTEXT_MENU_SHARE:
                if (this.shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getTrack(index);
                        if (trackItem != null) {
                            String text = describeTrack(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the track through the cache service and has that service fire a play
            // intent once the file is ready; live streams and tracks that are not cacheable are
            // skipped.
            case CONTEXT_MENU_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getTrack(index);
                    String url = null;
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        url = trackItem.url;
                        // A fresh id becomes the PendingIntent request code; two PendingIntents
                        // with the same intent and the same request code count as one, so distinct
                        // ids keep each download's play intent separate.
                        int notificationId = IdGenerator.nextId();

                        // The playlist's owner name and the manager's action prefix travel with
                        // the play intent, since the service receives it later without this
                        // screen.
                        final Playlist playlistCopy = playlist;
                        final String title = trackItem.title;

                        // Set up play pending intent as extra for cache service
                        Intent playIntent = new Intent("com.melsano.wannaone.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.melsano.wannaone.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.melsano.wannaone.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.melsano.wannaone.extra.PLAYLIST_ID", playlistCopy.ownerName);
                        }
                        playIntent.putExtra("com.melsano.wannaone.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio377215_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melsano.wannaone.extra.TITLE", title);
                        }

                        // Create a pending intent that can reload the saved playlist
                        final Intent playlistLoadIntent
                                = Audio377215_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                        // Nested PendingIntent that reloads PLAYLIST_FILENAME through the playlist
                        // manager, with its own fresh request code.
                        playIntent.putExtra("com.melsano.wannaone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                        playlistLoadIntent, 0));

                        // Play the audio when it is downloaded
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId,
                                playIntent, 0);
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent to the service.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(url, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent
                                        = new Intent("com.melsano.wannaone.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", url);
                                serviceIntent.putExtra("com.melsano.wannaone.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.melsano.wannaone.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same download without playing afterwards: direct call when bound, otherwise a
            // DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_CACHE_GET:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getTrack(index);
                    String url = null;
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        url = trackItem.url;
                        if (cacheService != null) {
                            cacheService.startDownload(url);
                        } else {
                            Intent serviceIntent
                                    = new Intent("com.melsano.wannaone.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", url);
                            serviceIntent.putExtra("com.melsano.wannaone.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_CANCEL:
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getTrack(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;

            // Deletes the cached file by url, directly or through a DELETE intent; unlike
            // downloads, this works for any track.
            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getTrack(index);
                    String url = null;
                    if (trackItem != null) {
                        url = trackItem.url;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(url);
                        } else {
                            Intent serviceIntent
                                    = new Intent("com.melsano.wannaone.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track, so commands from an old row do nothing.
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                    if (playingCurrent && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                    if (playingCurrent && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Restart rewinds the current track to 0 in the player and in the cache service's
            // progress; for any other row only the stored progress is reset, which needs a bound
            // cache service.
            case CONTEXT_MENU_RESTART:
                if (audioService != null && playlist != null) {
                    boolean itemReset = false;
                    boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                    if (playingCurrent && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUrl(index), 0);
                        }
                        itemReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUrl(index), 0);
                        itemReset = true;
                    }
                    // Redraws the rows so the reset progress becomes visible.
                    if (itemReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Unknown groups, such as other menus' items, go to the base class.
            default:
                handled = false;
        }
        if (handled) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the ringtone group and track index, then either asks for storage permission or, when
     * it is already granted, sets the sound at once; the answer to a request arrives in
     * onRequestPermissionsResult with the group as request code.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestValue = position;
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for an explanation only after an earlier refusal; OK in that
            // dialog repeats the request, while Cancel, another button or dismissing it drops the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio377215.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                    }
                });
            } else {
                // Passing the ringtone group as request code is what lets
                // onRequestPermissionsResult pick the sound type.
                ActivityCompat.requestPermissions(Audio377215.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Already granted: the group value chooses the RingtoneManager type, and the pending
            // state is cleared because no result is coming.
            switch(requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestValue = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; a cancel
     * by back press or tap outside goes to the separate listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The result carries only the request code, so the track index comes from
     * permissionRequestValue saved beforehand. An empty grantResults array, as with an interrupted
     * request, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                int[] grantResults) {

        switch(requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every result, granted or not.
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    /**
     * Explains why write access to system settings is needed, and OK opens the system screen for
     * this package; the pending group and index are kept until onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestValue = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melsano.wannaone"));
                        // The result returns to onActivityResult with WRITE_SYSTEM_SETTINGS_CODE.
                        startActivityForResult(intent, WRITE_SYSTEM_SETTINGS_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        });
    }

    /**
     * From API 23 writing system settings needs an explicit grant, which Settings.System.canWrite
     * reports; earlier versions need no such grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    //-- Track info ------------------------------------------------------------------------------

    void prepareTrackInfo(final AudioItem item, final ShoutcastStatus info) {
        // The task and pending item are cleared at once, so a recreation from here on does not
        // resume the fetch.
        this.currentTask = null;
        this.pendingItem = null;
        if (handler != null){
            // Task callbacks may arrive off the main thread; posting through the handler runs the
            // dialog swap there.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog; the track-info dialog is then
                    // shown from the top.
                    removeDialog(PROGRESS_DIALOG);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. A status other than the object returned by
     * ShoutcastStatus.empty(), compared by reference, adds the stream's song title and its status
     * block; otherwise only the item's title is used.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastStatus info) {
        if (info != null && info != ShoutcastStatus.empty()) {
            String eol = System.getProperty("line.separator");
            // With a song title the heading becomes the item title, two line separators and the
            // song title; without one it is the item title alone.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online when streamStatus is not 0 and offline otherwise, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast
                = getString(info.streamStatus != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + eol
                + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + eol
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Streams have no artist, album or year here, so those dialog sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // True unless the url is the last one recorded as bad
    private boolean hasNewTrackInfo(String url) {
        // A null url also counts as not new, so no request is made and an empty status is shown.
        return url != null && !url.equals(lastBadUrl);
    }

    // Members the track-info helper classes call.
    void cancelQueryTrackInfoTask() {
        // Also drops the pending item, so onSaveInstanceState will not store a fetch to resume.
        if (currentTask != null) { currentTask.cancel(true); currentTask = null; }
        pendingItem = null;
    }

    // This screen posts no fallback runnable (no fetch has a timeout), so there is none to drop.
    void dismissFallbackTrackInfoRunnable() {
    }

    // New track info is shown from its top.
    void notifyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Managed dialogs: each is created once per id and prepared before every show, and
     * removeDialog discards it so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and discards the dialog only
                // when a task is running; with no task the dialog is simply dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the track-info view before each show, or starts the fetch when the progress dialog is
     * about to appear.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (label != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            label.setText(trackInfoTitle);
                        } else {
                            label.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View textLabel;
                    View divider;
                    TextView infoText;

                    textLabel = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, namely artist, album, year, stream status and description,
                    // shows its heading, divider and text only when its text is not empty;
                    // otherwise all three are GONE so no blank row remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textLabel != null) { textLabel.setVisibility(View.VISIBLE); }
                        if (divider != null) { divider.setVisibility(View.VISIBLE); }
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textLabel != null) { textLabel.setVisibility(View.GONE); }
                        if (divider != null) { divider.setVisibility(View.GONE); }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    textLabel = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textLabel != null) { textLabel.setVisibility(View.VISIBLE); }
                        if (divider != null) { divider.setVisibility(View.VISIBLE); }
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textLabel != null) { textLabel.setVisibility(View.GONE); }
                        if (divider != null) { divider.setVisibility(View.GONE); }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    textLabel = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textLabel != null) { textLabel.setVisibility(View.VISIBLE); }
                        if (divider != null) { divider.setVisibility(View.VISIBLE); }
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textLabel != null) { textLabel.setVisibility(View.GONE); }
                        if (divider != null) { divider.setVisibility(View.GONE); }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    textLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textLabel != null) { textLabel.setVisibility(View.VISIBLE); }
                        if (divider != null) { divider.setVisibility(View.VISIBLE); }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textLabel != null) { textLabel.setVisibility(View.GONE); }
                        if (divider != null) { divider.setVisibility(View.GONE); }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    textLabel = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textLabel != null) { textLabel.setVisibility(View.VISIBLE); }
                        if (divider != null) { divider.setVisibility(View.VISIBLE); }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved offset is applied after layout by posting to the scroll
                            // view, since the text's height is not known yet; it is applied only
                            // when a description is shown.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textLabel != null) { textLabel.setVisibility(View.GONE); }
                        if (divider != null) { divider.setVisibility(View.GONE); }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for pendingItem: stream status for live streams, asset metadata for
            // asset tracks, and AudioMetadataTask for everything else.
            case PROGRESS_DIALOG:
                final AudioItem item = pendingItem;
                // With nothing to fetch the dialog is removed through a posted runnable, which
                // runs after this preparation returns.
                if (item == null) {
                    if (handler != null) {
                    handler.post(new Runnable() { public final void run()
                    {
                        removeDialog(PROGRESS_DIALOG);
                    }});
                    }
                    return;
                }

                if (item.trackType.isLiveStream()) {
                    // A stream whose url failed last time skips the request and shows the dialog
                    // with an empty status; an error records the url as bad and does the same.
                    if (hasNewTrackInfo(item.url)) {
                        pendingItem = item;
                        ShoutcastTrackInfoTask.StatusHandler handleResult
                                = new ShoutcastTrackInfoTask.StatusHandler()
                        {
                            @Override
                            public final void onStatusReceived(ShoutcastStatus info) {
                                prepareTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String errMsg, String html) {
                                lastBadUrl = item.url;
                                prepareTrackInfo(item, ShoutcastStatus.empty());
                            }
                        };

                        ShoutcastTrackInfoTask t = new ShoutcastTrackInfoTask(handleResult);
                        currentTask = t;
                        String[] params = { item.url };
                        t.execute(params);
                    } else { // no new track info
                        prepareTrackInfo(item, ShoutcastStatus.empty());
                    }
                    return;
                }

                // Kept in pendingItem so onSaveInstanceState can store the fetch for resuming.
                pendingItem = item; // save in case we need to resume fetch
                AudioMetadataTask.StatusHandler handleResult
                        = new AudioMetadataTask.StatusHandler()
                {
                    @Override
                    public final void onStatusReceived(AudioMetadata info) {
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
                        // An empty or missing title falls back to the item's own title; a null
                        // result leaves artist, album and year empty.
                        String title = info != null ? info.getTitle() : null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = info != null ? info.getArtist() : "";
                        trackInfoAlbum = info != null ? info.getAlbum() : "";
                        trackInfoYear = info != null ? info.getYear() : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }

                    @Override
                    public final void onError(String error) {
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
                    }
                };
                // Asset tracks are opened from the APK's assets under the playlist's folder, or
                // the base path while no playlist is loaded.
                if (item.isAsset()) { // asset?
                    AssetInfoTask t = new AssetInfoTask(handleResult);
                    currentTask = t;
                    try {
                        final String url = item.url;
                        // A screen recreated while its manager loads has no playlist yet; its base
                        // path is the folder.
                        String folder = this.playlist != null ? this.playlist.folder : PLAYLIST_BASE_URI_PATH;
                        // A null or empty folder leaves the url alone; otherwise they are joined
                        // with a slash. Example: folder "music" and url "a.mp3" give
                        // "music/a.mp3".
                        final String path = folder != null && !"".equals(folder)
                                ? folder + "/" + url
                                : url;
                        final AssetFileDescriptor afd = getAssets().openFd(path);
                            t.execute(afd);
                    } catch (IOException ioe) {
                        // When the asset cannot be opened the fetch is abandoned and the dialog is
                        // removed through the handler.
                        ioe.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() { public final void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                            }});
                        }
                    }
                    return;
                }
                // Other tracks are read by url in the background; the result arrives in
                // handleResult.
                AudioMetadataTask t = new AudioMetadataTask(handleResult);
                currentTask = t;
                String[] params = { item.url };
                t.execute(params);
                break;
        }
    }

    /**
     * Back from the write-settings screen: with the grant, a pending ringtone request moves on to
     * the storage-permission step; without it the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SYSTEM_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && permissionRequestValue != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionRequestValue);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only an explicit PHONE_TYPE_NONE
        // counts as none.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates the request and hands the item, its folder and the sound type to
     * SetRingtoneService; every refusal is reported to the user.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        // External storage must be mounted; otherwise the message names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getTrack(position) : null;
                if (item != null) {
                    // A live stream cannot become a ringtone, notification or alarm sound.
                    if (item.trackType.isLiveStream()) {
                        String toast = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony, ringtones are
                    // not.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melsano.wannaone.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melsano.wannaone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melsano.wannaone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toast = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * and the callers here pass only the three types handled.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Builds share text from an item: the title, then artist, album and year in parentheses joined
     * by commas, then the url when the item says it should be shared; without a title the url
     * alone is used. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artistName = item.artist;
            String albumName = item.album;
            String year = item.year;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            String listeningToText = item.title;
            // The parentheses appear only when at least one of artist, album and year is present;
            // album only gives "T (B)".
            if (hasArtist || hasAlbum || hasYear) {
                listeningToText += " (";
                if (hasArtist) {
                    listeningToText += artistName;
                    if (hasAlbum) {
                        listeningToText += ", " + albumName;
                    }
                    if (hasYear) {
                        listeningToText += ", " + year;
                    }
                } else if (hasAlbum) {
                    listeningToText += albumName;
                    if (hasYear) {
                        listeningToText += ", " + year;
                    }
                } else if (hasYear) {
                    listeningToText += year;
                }
                listeningToText += ")";
            }
            if (item.shouldShareUrl()) {
                if (listeningToText.length() > 0) {
                    listeningToText += " ";
                }
                listeningToText += item.url;
            }
            text = listeningToText;
        } else if (item != null && item.url != null && item.url.length() > 0) {
            // An item without title but with a url is described by the url alone.
            text = item.url;
        }
        // The result is always passed through the listening_to string, even when the text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the control-bar clicks by view id; play and pause go to the service, while
     * previous and next either command the service or just move the selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Play hands the playlist to the service and starts its current index, or 0
                // without a playlist.
                intent.putExtra("com.melsano.wannaone.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melsano.wannaone.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous is sent to it; otherwise only
            // the screen's selection moves back and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same for next; moveNext is told the move was manual.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveNext(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between sequential and shuffle and shows a message for
            // the new state.
            Playlist.PlaylistMode currentMode = getShuffleMode();
            if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // message for each step.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Replaces the refresh item's view with the refresh_progress layout; if the item does not
     * exist yet, the request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service: the seek bar is looked up again, and when
     * no service is bound or it plays another playlist, the bar is disabled and reset, the title
     * shows no_track and the rows are redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressTimer();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is refreshed when no title view is cached or the status is empty or
                // no_track, so an error message or other status set elsewhere is kept.
                if (trackTitleView == null || (statusText == null
                                                    || statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int totalTime = audioService.getDuration();
                // A duration of -1, meaning none is known, shows 0:00.
                if (totalTime != -1) {
                    setTimeTotal(TimeFormat.format(totalTime));
                } else {
                    setTimeTotal("0:00");
                }
                // Starts the once-a-second position poll; progressUpdater keeps reposting itself
                // while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); // update position every second
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this playlist; the time label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                                boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormat.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Shows pause while playing and play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age is passed
     * to it with the file name.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent
                = new Intent("com.melsano.wannaone.Audio377215.PlaylistManager.action.LOAD", null,
                        this, Audio377215_PlaylistManager.class);
        loadIntent.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.melsano.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static setter first; the order of those two steps matters.
     */
    private void savePlaylistToFile() {
        Intent saveIntent
                = new Intent("com.melsano.wannaone.Audio377215.PlaylistManager.action.SAVE", null,
                        this, Audio377215_PlaylistManager.class);
        saveIntent.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio377215_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it plays this playlist, so another screen's playback
        // leaves the play button showing. Exactly one of play and pause is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential mode resets the shuffle icon and tints it with the secondary colour; shuffle mode
     * tints it with the primary colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton button;
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Any mode not listed is drawn like SEQUENTIAL.
            switch (playlistMode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat one shows the repeat-one icon and repeat all the plain icon, both in the primary
     * tint, and off shows the plain icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor
                            (this, R.attr.colorPrimary));
                    // The later setColorFilter replaces the one just before it, so repeat-all ends
                    // up in primaryColor.
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * These setters find their view on first use and silently skip when the layout has none.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when no title view exists, so onSaveInstanceState still keeps
        // it.
        this.statusText = text;
        if (trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blinking and leaves the elapsed time visible, so the label is not stuck hidden;
     * nothing happens before the label has been found.
     */
    private void stopProgressTimer() {
        if (blinkTimer == null) {
            return;
        }
        if (timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A cached file counts as available only with a bound cache service and a non-empty key
        // (the track url) whose stored path exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Puts a freshly loaded playlist in the service's place while keeping the track the service is
     * on; when the service already holds a playlist that differs from the screen's current one but
     * still matches the new one, the current index is looked up first.
     */
    private void restorePlaylistPosition(Playlist restoredPlaylist) {
        if (audioService == null || restoredPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            // The playlist field already points at the new playlist when PlaylistManagerReceiver
            // calls this, so isIdentical compares the service's copy with it.
            if (!servicePlaylist.isIdentical(playlist)) {
                // A service playing something else keeps its playlist untouched.
                if (!servicePlaylist.matches(restoredPlaylist)) {
                    return; // not the same playlist
                }
                int currentTrack = servicePlaylist.getCurrentIndex();
                // If the service's current index is unset or its track is not the service's
                // current item, the item is searched in the new playlist, first as an item and
                // then by url. Example: the item at index 2 moved to index 5, so indexOf returns
                // 5.
                if (currentTrack == -1
                        || !AudioItem.areSame(servicePlaylist.getTrack(currentTrack), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    currentTrack = currentItem != null
                            ? restoredPlaylist.indexOf(currentItem)
                            : -1;
                    if (currentTrack == -1 && currentItem != null) { // fall back to matching by url
                        currentTrack = restoredPlaylist.indexOfUrl(currentItem.url);
                    }
                }
                // An index that is not valid in the new playlist leaves its current index
                // unchanged.
                if (restoredPlaylist.isValidIndex(currentTrack)) {
                    restoredPlaylist.setCurrentIndex(currentTrack);
                }
            }
            // The new playlist takes over the service's player state, so rows show the right
            // playing or paused mark.
            restoredPlaylist.playerState = audioService.getState();
        }
        // Reached also when the service had no playlist; the new one is installed with start
        // position 0.
        audioService.setPlaylist(restoredPlaylist);
        audioService.startPosition = 0;
    }

//== Background services =======================================================================

    /**
     * Connection to the service that handles playback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder, syncs the controls and reconciles playlists: an empty
        // service gets the screen's playlist, a matching one is adopted as the screen's own, and a
        // different one is left alone; any pending auto-play or resume then runs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // indicate that we are bound
            serviceBound = true;
            // Runs first so the bar reflects the service before the playlist reconciliation below.
            updateControls();

            // Start blinking timer if applicable
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // A service already paused on this playlist starts the blinking time at once.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Handing over the playlist without auto-play lets the play button and rows work
                // without starting sound.
                if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // From here on the screen and the service share one playlist object, so
                        // index and order changes are seen by both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Same auto-play order as refreshPlaylistView: the launch track first, then a
                // resume from track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrackAt(0);
                    resumeFromStart = false;
                }
            }

            // The indicators are redrawn from the stored modes, whether or not a playlist was
            // reconciled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its last reference, and onStop
            // still unbinds because the flags are checked there.
            serviceBound = false;
        }
    };

    /**
     * When connected, the cache service is given STATUS_FILENAME as its current file and told to
     * merge and delete CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // indicate that we are bound
            cacheBound = true;

            cacheService.setCurrentFile(STATUS_FILENAME);
            cacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Losing the connection also drops the cache tracker.
            cacheBound = false;
            cacheTracker = null;
        }
    };

    /**
     * Registered in onStart and cleared in onStop so each start registers exactly one receiver.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Mirrors service broadcasts into the control bar and the rows, but only while the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast, errors included, is ignored while the service plays another
            // playlist or no service is bound.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.melsano.wannaone.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melsano.wannaone.extra.STATE");
                // The state extra holds a PlayerState constant name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Stopped:
                        // Reset timer
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        // Update song label and play (pause) button label
                        updatePlayPauseButtons(false);
                        stopProgressTimer();
                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Update song label
                        if (audioService != null) {
                            // While preparing, the title shows what is about to play and the bar
                            // already shows pause.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Reset timer
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Playing:
                        // Update song label and play/pause button label
                        updateControls();
                        // For Playing, updateControls refreshes the title, range and position and
                        // starts the poll; the blinking from a pause is stopped.
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        break;

                    case Paused:
                        // Update play/pause button label, start blinking
                        updatePlayPauseButtons(false);
                        // For Paused the buttons show play and the elapsed time starts blinking.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn for every state change so the playing mark moves with the
                // service.
                RecyclerView.Adapter adapter = Audio377215.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melsano.wannaone.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melsano.wannaone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            } else if ("com.melsano.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.melsano.wannaone.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; a non-empty text is
                // blanked while the service is stopped and the bar shows something other than
                // no_track.
                if (title != null && title.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.melsano.wannaone.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.melsano.wannaone.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message changes nothing.
                String err = intent.getStringExtra("com.melsano.wannaone.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melsano.wannaone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melsano.wannaone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives results from the playlist manager: loaded and expanded playlists are installed, a
     * missing file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melsano.wannaone.Audio377215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsRestart is computed before the playlist field is replaced, because matches
                // must compare the service's playlist with the old one; a service with no playlist
                // also counts.
                boolean needsRestart = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                // The stored modes are read before the replacement so they carry over, since the
                // getters fall back to the playlist field.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio377215_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;
                    // Keeps the service's current track in the new playlist when both describe the
                    // same list.
                    restorePlaylistPosition(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, with the carried-over modes, is written back to the
                    // same file.
                    savePlaylistToFile();

                    // Update playlist in audio service
                    if (needsRestart) {
                        // Only a service without a playlist or one on the replaced playlist gets
                        // the new playlist; a service playing something else keeps it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // Start blinking timer if music is paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.melsano.wannaone.Audio377215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.melsano.wannaone.Audio377215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded playlist, but without a save, since the expand
                // request already asked the manager to save.
                boolean needsRestart = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio377215_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;
                    restorePlaylistPosition(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update playlist in audio service
                    if (needsRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.melsano.wannaone.Audio377215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.melsano.wannaone.Audio377215.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only an expansion error
                // changes anything visible here.
                String errorText = intent.getStringExtra
                        ("com.melsano.wannaone.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorText);
                    switch (error) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for every track in the
     * activity's playlist with the cache settings, the files on disk and the service's playback
     * state; activity must be assigned before execute, since doInBackground reads it directly.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio377215 activity;

        @Override
        protected final Object doInBackground(final Object[] object) {
            int position = 0;
            boolean updatedCache = false;

            // Both the playlist and a bound cache service are needed; without the cache service
            // nothing is changed and false is returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final boolean cacheModeOn = CacheSettings.isEnabled();
                final boolean autoCacheOn = CacheSettings.isAutoCacheEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the empty item stands in for the
                    // current one, so no track matches it.
                    final boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int trackCount = activity.playlist.getTrackCount();
                    // isCancelled is checked before each track, so a cancel from onStop ends the
                    // pass between tracks.
                    while (position < trackCount && !isCancelled()) {
                        AudioItem item = activity.playlist.getTrack(position);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrentItem
                                    = item.isSameAs(currentItem);
                            // Only urls the cache service tracks have records to reconcile.
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem metadata = activity.cacheService.getItem(url);
                                // A permanent entry loses its file flag when caching is off or its
                                // file is gone.
                                if (metadata.permanent) {  // permanently cached?
                                    if (!(cacheModeOn
                                            && activity.isCachedFileAvailable(url))) {
                                        activity.cacheService.setFileFlag(url, false);
                                        updatedCache = true;
                                    }
                                } else if (metadata.status
                                        == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheModeOn
                                            && activity.isCachedFileAvailable(url)) {
                                        activity.cacheService.setFileFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    updatedCache = true;
                                }
                                final CacheItem.CacheStatus status
                                        = metadata.status;
                                // With auto-caching on a queued track starts downloading, unless
                                // it is a live stream or not cacheable.
                                if (autoCacheOn
                                        && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.trackType.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (!playingCurrent || !isCurrentItem)) {
                                        // A PLAYING or STREAMING record on any track other than
                                        // the service's current one on this playlist becomes
                                        // STOPPED.
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        updatedCache = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (playingCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) { // streaming?
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    updatedCache = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                        position++;
                    }
                } else {
                    // Without a playback service only the file checks above are applied.
                    final int trackCount = activity.playlist.getTrackCount();
                    while (position < trackCount && !isCancelled()) {
                        AudioItem item = activity.playlist.getTrack(position);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem metadata = activity.cacheService.getItem(url);
                                if (metadata.permanent) {  // permanently cached?
                                    if (!(cacheModeOn
                                            && activity.isCachedFileAvailable(url))) {
                                        activity.cacheService.setFileFlag(url, false);
                                        updatedCache = true;
                                    }
                                } else if (metadata.status
                                        == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheModeOn
                                            && activity.isCachedFileAvailable(url)) {
                                        activity.cacheService.setFileFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    updatedCache = true;
                                }
                            }
                        }
                        position++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Reports whether any record changed, so onPostExecute knows whether to redraw.
            return updatedCache;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            final boolean updatedCache = ((Boolean) result).booleanValue();
            // Rows are redrawn only for an uncancelled pass that changed something and while the
            // list view exists.
            if (!isCancelled() && updatedCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
