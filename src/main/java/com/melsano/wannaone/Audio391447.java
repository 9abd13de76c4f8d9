/*
 * Runs one screen of an audio player: it shows a playlist in a RecyclerView, drives the playback
 * controls and offers per-track context actions such as ringtone, share, cache download and track
 * info. Playback goes through a bound AudioService, caching through a bound AudioCacheService, and
 * playlist loading, expanding and saving through the Audio391447_PlaylistManager service, all
 * three answering by local broadcasts. The playlist field and the audioService reference are the
 * state shared by nearly every method, and isPlayingPlaylist decides whether service events may
 * touch these controls. onCreate builds the playlist or asks the manager for it, onStart binds and
 * registers receivers, onServiceConnected reconciles the two playlists and starts any pending
 * playback, and onStop saves, unbinds and unregisters.
 */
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so onClick, onItemClick and
 * onCreateContextMenu below all receive those events directly.
 */
public class Audio391447 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstLaunch = true;
	// set appId upon activity creation
	int appId = -1;
	
	/**
	 * Background color of the music controls bar, taken from the toolbar swatch in
	 * onToolbarSwatchReady when a swatch is available.
	 */
	private int primaryColor;
	/**
	 * Mirror of the text last written by setTrackTitle, kept even when the title view is missing.
	 * It is saved across recreation, and several paths compare it with the no_track string to
	 * decide whether a new title may overwrite it.
	 */
	private String statusText;

    // track info dialog stuff
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, created in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * These six strings are what dialog 2 displays. showTrackInfo fills them, onSaveInstanceState
     * stores them, and in onPrepareDialog a null or empty value hides that section, except the
     * title, which falls back to the track_has_no_title text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; saved only while the dialog is showing and
     * restored by a posted scrollTo once the description section is laid out.
     */
    int trackInfoScrollY;
    /**
     * The lookup currently fetching info for gettingTrackItem. It is cancelled in onDestroy, by
     * the progress dialog's cancel listener and by cancelQueryTrackInfoTask.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. A non-null value in a saved bundle makes onCreate treat
     * the info flow as under way, which changes the playlist age passed to loadPlaylist.
     */
    AudioItem gettingTrackItem;
    /**
     * URL of the stream whose info lookup last failed; isNewUrl refuses to fetch it again.
     * Declared volatile, so a read on any thread sees the latest write.
     */
    volatile String lastBadUrl;
    
	/**
	 * True when the track resources need expanding by the playlist manager. Only then does this
	 * screen load and save Audio391447_playlist.json, show a refresh action and reload on restart.
	 */
	private boolean playlistExpandable;

	/**
	 * Set true while the activity is being retained across a configuration change and reset to
	 * false in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * The options-menu refresh entry, or null before the menu exists or when no refresh action is
	 * offered. showRefreshIndicator sets startProgressWhenReady while it is null, and
	 * onCreateOptionsMenu starts the spinner once the entry appears.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Default tint used until applyColors replaces it with a theme or swatch color; iconColor
	 * starts from the same value and is derived from accentColor afterwards.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	
	/**
	 * The three receivers are null while unregistered. onStart creates and registers each one only
	 * when it is null, and onStop unregisters and nulls them, so each is registered once per
	 * start.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	// when the user presses a permit button, we set these variables before
	// requesting the permission; when we get a result from the permission
	// request, we use these variables to recreate the original request
	private int permissionRequestCode = -1;
	/**
	 * Both fields are -1 when no permission flow is pending; onActivityResult resumes a request
	 * only when neither is -1.
	 */
	private int permissionTrackIndex = -1;

	// which context menu and option menu entries are offered
	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled these flags decide which context-menu entries
	 * onCreateContextMenu adds and which groups onContextItemSelected acts on; shareMenuEnabled
	 * decides whether the share entry stays in the options menu.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * One static resolver shared by every instance; isParentReachable asks it whether the parent
	 * screen is reachable under the "material" key.
	 */
	private static AndromoActivity.ParentResolver activityHelper = new AndromoActivity.ParentResolver();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// the playlist
	private Playlist playlist;

	// the main UI layout view, containing the list of tracks
	protected RecyclerView recyclerView;
	/**
	 * Used by refreshPlaylistAdapter to scroll back to the saved row and by savePlaylistState to
	 * record the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

    // the UI progress bar that displays and controls the current playback position
    private SeekBar seekBar;
    // the UI play button
    private ImageButton playButton;
    // the UI pause button
    private ImageButton pauseButton;
	// metadata text for the currently playing song
    private TextView titleView;
    // blinking text of the current time elapsed
    private TextView currentTimeView;
    // non blinking text of the total time of the current playing song
    private TextView totalTimeView;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    
    // to display messages if updated
    private Toast toast = null;
    
	/**
	 * Cleared when the cache service connection drops.
	 */
	private CacheTracker cacheTracker;
	/**
	 * Service instance taken from the binder; null until connected and again after onDestroy,
	 * which is why nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	/**
	 * True only between a successful connection and onStop or an unexpected disconnect.
	 * bindRequested covers the gap while a bind is still waiting for its connection.
	 */
	private boolean serviceBound = false;

	// tells whether we have requested connection to a nonexisting service,
	// and are waiting until it is created
	private boolean bindRequested = false;

	/**
	 * Reconciles this screen with the playback service on each connection: it refreshes the
	 * controls, restarts the pause blinker, hands over or adopts a playlist, then starts any
	 * playback requested before the connection existed.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when the connection with the service has been established
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Called before the playlists are reconciled; it checks isPlayingPlaylist itself, so
			// it shows either the idle or the active controls for the state found.
			updatePlayerControls();

			if (audioService != null && isPlayingPlaylist()) {
				// if we are paused, show the controls
				AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			// A service with no playlist or an empty one takes ours without autoplay. When the
			// service's list matches ours, this screen adopts the service's instance and gives it
			// to the adapter, so list rows and playback share one object. A non-matching list is
			// left with the service.
			if (playlist != null && audioService != null) {
				Playlist boundServicePlaylist = audioService.getPlaylist();
				if (boundServicePlaylist == null || boundServicePlaylist.getTrackCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					boolean isSame = playlist.matches(boundServicePlaylist);
					if (isSame) {
						playlist = boundServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(boundServicePlaylist);
						}
					}
					
				}
				// A track from the AutoPlayTrack extra takes precedence over pendingPlayFirst, and
				// both are cleared so a later reconnect does not restart playback. For example, an
				// extra of 2 plays the third row once, then autoPlayTrack returns to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlayFirst = false;
				}
				else if (pendingPlayFirst) {
					playTrack(0);
					pendingPlayFirst = false;
				}
			}
			// Shuffle and repeat icons are refreshed last, after the playlist in use has been
			// settled.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// this is called when the connection with the service has been unexpectedly disconnected: that is, its process crashed
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	/**
	 * Connection to the cache service; the calls in onServiceConnected run on every connection, so
	 * a rebind repeats them.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when the connection with the service has been established
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The current file is named before the merge call runs, and the two always run in this
			// order.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio391447_cache.dat");
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// this is called when the connection with the service has been unexpectedly disconnected: that is, its process crashed
			cacheBound = false;
			// Dropping cacheTracker with the connection means nothing below keeps using cache
			// tracking after the service process is gone.
			cacheTracker = null;
		}
	};
	private AudioCacheService audioCacheService;
	/**
	 * Background pass that reconciles cache state with the playlist; onStop cancels it and clears
	 * the field.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * When true, refreshPlaylistAdapter or a new service connection plays track 0; each clears it
	 * once playback has been requested. onCreate sets it false.
	 */
	private boolean pendingPlayFirst;

	/**
	 * Display rotation read in onCreate, or -1 when no display was available.
	 */
	private int rotation = -1;

	/**
	 * Row index to play automatically, or -1 for none; taken from the launching intent only on a
	 * fresh start.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The super call sets up the layout and toolbar, so the view lookups below depend on it
		// running first.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio391447_activity_title);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		// inflate the player controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// View.NO_ID keeps whatever id the inflated root has in its layout rather than assigning a
		// new one. A stub that inflates nothing is hidden so it takes no space.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}
        
        // handle clicks on the play button
        if (this.playButton == null) {
        	// Buttons are cached in fields, and showPlayingState reuses these references to swap
        	// play and pause visibility.
        	this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
        	this.playButton.setOnClickListener(this);
        }

        // handle clicks on the pause button
        if (this.pauseButton == null) {
        	this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
        	this.pauseButton.setOnClickListener(this);
        }

        // handle clicks on the prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }

        // handle clicks on the next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
        	shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
        	repeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip a relayout of
        // itself on adapter updates.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
		
		// get app ID if missing
		if (this.appId == -1)
			this.appId = AppInfo.getStationId(this);
		
		
		// was showing track info?
		boolean showTrackInfo = false;
		// Restores everything onSaveInstanceState wrote; the keys read here must match those
		// written there, including the odd "LastBad7Html" key.
		if (savedInstanceState != null) {
			// get saved showingTrackInfo
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The local showTrackInfo can become true later even when this saved flag is false,
			// because a pending lookup also counts as showing info.
			this.showingTrackInfo = showTrackInfo;
			// get url (of failed track info attempt)
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			// get track info
			this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was in progress when the screen was destroyed means the info flow is
			// still under way, so the playlist age check below is relaxed.
			if (this.gettingTrackItem != null) {
				showTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0, which also covers bundles saved while the info dialog was not
			// showing, since the scroll value is only written then.
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// get statusText
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts back the title text that was visible before recreation, including error
			// messages and "No Track".
			if (this.statusText != null)
				setTrackTitle(this.statusText);

			// get flag to start progress indicator when refresh action ready
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// get need refresh action flag
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			// get saved playlistExpandable
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// get AutoPlayTrack intent extra; a recreated screen keeps its intent, and its track has played
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Always starts false; only code paths after this point set a pending first-track play.
		this.pendingPlayFirst = false;
		
		// When the manager is idle, this screen decides how to get its playlist; when it is busy,
		// the manager's broadcast will deliver the result later.
		if (!Audio391447_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track type and file resource arrays; it determines
			// whether the playlist comes from the manager or is built here.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio391447_track_types, R.array.Audio391447_track_files);
			
			if (this.playlistExpandable) {
				// Marks the options menu to keep its refresh entry. The load request is answered
				// by PLAYLIST_LOADED, or by PLAYLIST_NOT_LOADED, which starts an expand from the
				// resources. The 86400000 ms limit is 24 × 60 × 60 × 1000, one day.
				this.needRefreshAction = true;
				// if track info is being shown or loaded, accept a playlist of any age; otherwise a day old at most
				loadPlaylist(!this.showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same base path is used by startPlaylistExpand and as the asset folder
				// fallback in onPrepareDialog.
				expander.basePath = "Audio391447/playlist_841265_750743_391447";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio391447_track_files, R.array.Audio391447_track_titles, R.array.Audio391447_track_descriptions, R.array.Audio391447_track_types);
				// Shuffle and repeat come from the shared preferences, so the user's last choice
				// applies to the freshly built list.
				loaded.autoMode = Playlist.AutoMode.AUTOMATIC;
				loaded.playlistMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerName = getClass().getName();
				
				// The list is shown as soon as it is built; if the service is already bound,
				// refreshPlaylistAdapter also handles any pending auto-play.
				this.playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// Only a fresh start recomputes the flags; a recreated screen keeps the values it
			// restored from the bundle.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio391447_track_types, R.array.Audio391447_track_files);
			}

			// show the refresh indicator while the playlist manager is working
			if (Audio391447_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}
		
		// Set the hardware volume controls to control media volumes
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad repeats this call once ads become available later.
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get screen rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The default display may be unavailable, in which case rotation stays -1.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			this.rotation = display.getRotation();

		// -1 selects the theme path of applyColors, because no toolbar swatch exists yet at this
		// point.
		applyColors(-1);
	}
	
	/**
	 * Tints the controls. A swatchColor of -1 takes the accent from the toolbar theme's
	 * foreground, or keeps the current accent when no toolbar theme is set; any other value
	 * becomes the accent directly. Play, pause, prev, next, the title and both times get the
	 * accent, while shuffle and repeat get iconColor, which the update indicator methods switch to
	 * the accent when a mode is on.
	 */
	private void applyColors(int swatchColor) {
		if (swatchColor == -1) {
			int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getBaseColor(this, resourceId));
			}
			// else, keep default accent color
		}
		else
			accentColor = swatchColor;

		// set icon color if toolbar color is available
		this.iconColor = accentColor;
		// Without a toolbar theme iconColor stays equal to accentColor; with one it is a blend of
		// the toolbar base color and the accent.
		int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			// blend in text color to toolbar color to get icon color
			this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getBaseColor(this, resourceId), this.accentColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
	
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}
	
	@Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
		// -1 means no swatch color, so the controls keep their background; the swatch's text color
		// is passed on to applyColors in either case.
		if (swatchRgb != -1) {
			this.primaryColor = swatchRgb;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(primaryColor);
			}
		}
		
		applyColors(swatchTextRgb);
	}
	
	/**
	 * Which visibility the next Blinker tick applies; it starts false, so the first tick hides the
	 * current time.
	 */
	private boolean blinkOn = false;
	/**
	 * Bound to the thread that creates the activity, the main thread, so Runnables posted through
	 * it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible. It is started when
	 * playback pauses and stopped by resetBlinker and onDestroy. With blinkOn false, ticks go
	 * hide, show, hide, and so on.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio391447_activity_title);
	}
	
	/**
	 * Returning false leaves window coloring to the base class.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Overridden without calling super, so the base class's user-leave handling does not run for
	 * this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed on each start, because the preference can change while the screen is stopped.
		this.playbackMode = PodcastPreferences.getPlaybackMode(this);

		// start and bind our AudioService if we aren't bound and haven't requested a bind yet
		if (!this.serviceBound && !this.bindRequested) {
			// Setting bindRequested before binding stops a second onStart or a playTrack call from
			// issuing another bind while the first is still waiting. BIND_AUTO_CREATE creates the
			// service if it is not running.
			this.bindRequested = true;
			Intent serviceIntent = new Intent("com.melsano.wannaone.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.melsano.wannaone.extra.PLAYER_TYPE", 0);
			// bind to service
			bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
	
		// register to receive broadcasts from the audio service
		if (this.audioServiceReceiver == null) {
			// Only service events with these five actions and the default category reach
			// AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.melsano.wannaone.broadcast.STATE_CHANGED");
			filter.addAction("com.melsano.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melsano.wannaone.broadcast.POSITION_CHANGED");
			filter.addAction("com.melsano.wannaone.broadcast.TRACK_CHANGED");
			filter.addAction("com.melsano.wannaone.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// register to receive broadcasts from setting the ringtone
		if (this.setRingtoneReceiver == null) {
			// Results and errors from the ringtone copy both reach SetRingtoneReceiver.
			IntentFilter filter = new IntentFilter("com.melsano.wannaone.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melsano.wannaone.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
		}

		// register to receive broadcasts from the playlist manager
		if (this.playlistManagerReceiver == null) {
			// Every playlist manager outcome for this screen's playlist, including errors, arrives
			// through this filter.
			IntentFilter filter = new IntentFilter("com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Before the service connects, audioService is still null, so this shows the idle state:
		// disabled seek bar, zero times and the no_track title.
		updatePlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are managed through the file, so only they are refreshed on
		// restart; ads are refreshed in the same case.
		if (this.playlistExpandable) {
			AdHelper.refreshAds();
			
			// get Audio391447_PlaylistManager status
			PlaylistStatus playlistStatus = Audio391447_PlaylistManager.getStatus(this);
			// An EXPANDED status triggers a new expand and skips the load; a SAVED status reloads
			// the file with a one-day limit; any other status leaves the list as it is.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			// else if saved, then load back into memory
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Runs on every pause, so the list position, player state and current index survive even
		// when the process is later killed.
		savePlaylistState();

		// not retaining the instance of this activity
		this.retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Shows the content ad once delayed ads have loaded, using the same container as onCreate.
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The file is written only when the manager is neither saving nor expanding, so this save
		// never runs alongside one of the manager's.
		if (this.playlistExpandable && !Audio391447_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// cancel(true) also interrupts the background thread, and the field is cleared so nothing
		// refers to the cancelled pass.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Both flags are cleared after unbinding so the next onStart binds again. A bind still
		// waiting for its connection, or one whose service died, is unbound too.
		if (this.serviceBound || this.bindRequested) {
			// unbind our audio service if activity is gone
			unbindService(this.serviceConnection);
			// just to be sure onStart() code will rebind to the service
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		// null out these, so they will be re-retrieved upon restore
		this.titleView = null;
		this.seekBar = null;
		
		// Clears the action-bar spinner and any deferred start, so a restart does not show a stale
		// refresh indicator.
		hideRefreshIndicator();
	}

	@Override
	protected void onDestroy() {
		// deregister the task
		if (this.trackInfoTask != null) {
			// Cancelling here means a lookup that is still running does not later post dialogs for
			// this destroyed screen.
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		
		// clear task track item
		this.gettingTrackItem = null;
		// Dropping the service reference makes positionUpdater return on its next tick instead of
		// touching the service.
		this.audioService = null;
		// a paused track's blinking would otherwise go on against this screen's views
		this.blinker.stop();

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause sets the
		// flag back to false.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys that onCreate reads back. The scroll offset is written only while the
		// info dialog shows and its scroll view exists; otherwise onCreate falls back to 0.
		super.onSaveInstanceState(savedInstanceState);

		if (this.gettingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
		// url (of failed track info attempt)
		savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
		// showing track info boolean
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// get track info scroll value if we're showing track info
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// ask the playlist manager to expand the playlist from the resources
	private void startPlaylistExpand() {
		// Creates an empty playlist carrying the base path, modes and owner, stores it as the
		// manager's current playlist, then asks the manager to fill it from the four resource
		// arrays and save it to Audio391447_playlist.json. The manager answers with
		// PLAYLIST_EXPANDED, or with ERROR and status ERROR_EXPANDING, both of which hide the
		// indicator.
		Intent intent = new Intent("com.melsano.wannaone.Audio391447.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio391447_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.basePath = "Audio391447/playlist_841265_750743_391447";
		expander.autoMode = Playlist.AutoMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		// The skeleton is stored statically before startService is called, so it is in place by
		// the time the intent is handled.
		Audio391447_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio391447_track_files);
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio391447_track_titles);
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio391447_track_descriptions);
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio391447_track_types);
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME", "Audio391447_playlist.json");
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIndicator();
	}

	// show the playlist in the list, restore the list position and start any pending playback
	private void refreshPlaylistAdapter() {
		// Before the view exists there is nothing to show, and a playlist set earlier is shown on
		// a later call.
		if (this.recyclerView == null)
			return;

		// The first call creates the adapter; later calls only swap its playlist, which keeps the
		// scroll state and item views.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio391447));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}

		// listIndex is stored in this activity's own preferences by savePlaylistState; 0 is used
		// when none has been saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}

		// Pending playback runs only once both a playlist and a service exist. Because && binds
		// tighter than ||, a track plays when the service is stopped, or when it is paused on a
		// different playlist. A service paused on this same playlist keeps its paused track.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame)
					playTrack(this.autoPlayTrack);
				// The auto-play request is used up even when the condition above skipped playback.
				this.autoPlayTrack = -1;
			}
			else {
				// Returning early here leaves pendingPlayFirst unchanged; it is already false on
				// this path.
				if (!this.pendingPlayFirst)
					return;
				boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame)
					playTrack(0);
			}
			this.pendingPlayFirst = false;
		}
	}

	/**
	 * Receives the ringtone result and error broadcasts; neither branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melsano.wannaone.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.melsano.wannaone.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager outcomes: a loaded or expanded playlist replaces this screen's
	 * list, keeps the user's modes, is aligned with the service, and is shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// if playlist loaded and will be replaced
			if ("com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the service's list
				// against the old list. A service with no playlist counts as already playing, so
				// it also receives the new list.
				boolean alreadyPlaying = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					// is the audio service already playing this playlist?
					alreadyPlaying = true;
				}

				// get current repeat and playlist mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes are read from preferences, so the user's current choices override
				// those stored in the loaded file.
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				// The loaded list is taken from the manager's static holder; when it is null,
				// nothing on screen changes.
				Playlist playlist = Audio391447_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio391447.this.playlist = playlist;
					Audio391447.this.playlist.repeatMode = repeatMode;
					Audio391447.this.playlist.playlistMode = playlistMode;
				
					// Syncing first gives the new list the service's current index and player
					// state before the adapter draws it; syncPlaylist also hands the list to the
					// service.
					syncPlaylist(Audio391447.this.playlist);
					
					refreshPlaylistAdapter();
					updateModeIndicators();
					// Writing the list back stores the merged result, with the current modes and
					// index, in the playlist file.
					savePlaylistToFile();
					if (alreadyPlaying) {
						// update audioService to prepare to play the new updated playlist
						audioService.setPlaylist(Audio391447.this.playlist);
						audioService.startPosition = 0;
					}
					// Refreshing the controls after the swap lets isPlayingPlaylist see the new
					// list.
					updatePlayerControls();
					// if we are paused, show the controls
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			// else if not loaded
			else if ("com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// need to expand the playlist
				startPlaylistExpand();
			}
			// else if playlist has finished expanding and will be replaced
			else if ("com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as a load, except that nothing is saved here (the expand
				// request already asked the manager to save) and the indicator is hidden even when
				// no playlist came back.
				boolean alreadyPlaying = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					// is the audio service already playing this playlist?
					alreadyPlaying = true;
				}
				
				// get current repeat and playlist mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist playlist = Audio391447_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Audio391447.this.playlist = playlist;
					Audio391447.this.playlist.repeatMode = repeatMode;
					Audio391447.this.playlist.playlistMode = playlistMode;
					
					syncPlaylist(Audio391447.this.playlist);
					
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (alreadyPlaying) {
						// update audioService to prepare to play the new updated playlist
						audioService.setPlaylist(Audio391447.this.playlist);
						audioService.startPosition = 0;
					}

				}
				// Hides the spinner that startPlaylistExpand started, whether or not a playlist
				// was delivered.
				hideRefreshIndicator();
				
			}
			else if ("com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.melsano.wannaone.Audio391447.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is turned into a PlaylistStatus by valueOf, which throws
				// IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
				// changes the screen, by stopping the spinner.
				String statusString = intent.getStringExtra("com.melsano.wannaone.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Declared receiver for cache service broadcasts; its onReceive takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors playback service events on the controls. Each event is ignored unless the service is
	 * playing this screen's playlist, so a service busy with another list does not alter these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// if not currently playing this playlist, ignore it
			if (!isPlayingPlaylist())
				return;

			if ("com.melsano.wannaone.broadcast.STATE_CHANGED".equals(action)) {
				// The state arrives as a PlayerState name and is parsed with valueOf.
				String stateString = intent.getStringExtra("com.melsano.wannaone.extra.STATE");
				int playerType = intent.getIntExtra("com.melsano.wannaone.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch (state) {
					// A track being prepared shows the pause button and a zeroed position, with
					// the title taken from the service.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						showPlayingState(true);
						resetBlinker();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// The seek bar is looked up again because onStop nulls it. The title is
					// cleared unless it already reads no_track, so that text stays visible.
					case Stopped:
						// set seek pos to 0
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						showPlayingState(false);
						resetBlinker();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// updatePlayerControls also sets the seek bar's maximum and starts the
					// once-per-second position updates.
					case Playing:
						updatePlayerControls();
						showPlayingState(true);
						resetBlinker();
						break;

					// A pause shows the play button and starts the current-time blinker.
					case Paused:
						showPlayingState(false);
						// if we are paused, show the controls
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}

				// refresh UI from playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.melsano.wannaone.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same unit as the seek bar maximum, which
					// updatePlayerControls takes from getDuration.
					int position = intent.getIntExtra("com.melsano.wannaone.extra.SEEK_POSITION", 0);

					// show current position of seek bar
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.melsano.wannaone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.melsano.wannaone.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and the title does not
				// already read no_track, the title is blanked instead; for example, a stopped
				// service with the title "Song" shows "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.melsano.wannaone.broadcast.TRACK_CHANGED".equals(action)) {
			}
			// else if error
			else if ("com.melsano.wannaone.broadcast.ERROR".equals(action)) {
				// An error message takes the title slot; a broadcast without a message leaves the
				// title unchanged.
				String message = intent.getStringExtra("com.melsano.wannaone.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

    @Override
    public final void onItemClick(int position) {
    	// Negative positions are ignored.
    	if (position < 0) return;
    	
    	playTrack(position);
    }
    
    // play a track from our playlist
    private void playTrack(int position) {
        // set currentTrack to that item
        if (this.playlist != null)
        	this.playlist.setCurrentIndex(position);

        // ensure valid playlist item position
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        	audioItem = (AudioItem) adapter.getItem(position);
        // Nothing is sent to the service when the adapter has no item at the position.
        if (audioItem == null) return;

		// The service takes this playlist and starts the track through a play intent, rather than
		// a direct call, so it runs as a started service. titleView is cleared so the next title
		// write looks the view up again. When the connection has dropped, a new bind is requested
		// with the same intent.
		if (audioService != null) {
			// once the user has clicked the playlist, our playlist is now the active one
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.melsano.wannaone.extra.TRACK_INDEX", position);
			startService(playIntent);

			this.titleView = null;

			if (!serviceBound) {
				this.bindRequested = true;
				// bind to service
				bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
    }

    /**
     * A named preferences file, separate from the activity-private one that holds listIndex; it
     * stores REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.melsano.wannaone.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the playlist, the icon and the stored preference, then
	 * shows the message if one is given. Menu selections pass null, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    	if (this.audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}

    	if (this.playlist != null)
    		this.playlist.repeatMode = repeatMode;

	    // update repeatButton to display the current repeat mode
	    updateRepeatIndicator(repeatMode);

	    SharedPreferences settings = getPrefs();
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString("REPEAT_MODE", repeatMode.name());
	    		// commit writes synchronously, so getRepeatMode reads the new value on the very
	    		// next call.
	    		editor.commit();
	    	}
	    }
	    
        if (message != null && message.length() > 0)
		    showToast(message);
    }

	/**
	 * Applies a play order. Switching to SHUFFLE reshuffles this screen's list, and the service's
	 * list too unless its order already equals ours; when this screen has no playlist, the
	 * service's list is always reshuffled. The mode is then shown on the icon and stored.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playMode, String message) {
		// ensure sync of both playlist, now playlist
		Playlist boundPlaylist = null;
		if (this.playlist != null) {
			this.playlist.playlistMode = playMode;
			if (playMode == Playlist.PlaylistMode.SHUFFLE)
				this.playlist.shuffle();
		}
		if (this.audioService != null) {
			boundPlaylist = this.audioService.getPlaylist();
		}
		if (boundPlaylist != null) {
			boundPlaylist.playlistMode = playMode;
			if (playMode == Playlist.PlaylistMode.SHUFFLE) {
			    if (this.playlist == null || !boundPlaylist.hasSameOrder(this.playlist)) {
				    boundPlaylist.shuffle();
				}
			}
		}
		
	    // update shuffleButton to display the current shuffle mode
	    updateShuffleIndicator(playMode);

	    SharedPreferences settings = getPrefs();
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", playMode.name());
	    		editor.commit();
	    	}
	    }

	    if (message != null && message.length() > 0)
		    showToast(message);
    }
    
	/**
	 * Stored preferences come first, defaulting to OFF; the playlist and service are consulted
	 * only when the preferences object is null. A stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences settings = getPrefs();
		if (settings != null) {
	    	String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	    	mode = Playlist.RepeatMode.valueOf(modeName);
		}
		
		if (mode == null) {
			if (this.playlist != null)
				mode = this.playlist.repeatMode;
			else if (this.audioService != null)
				mode = this.audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;
		
		SharedPreferences settings = getPrefs();
		if (settings != null) {
	    	String modeName = settings.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
	    	mode = Playlist.PlaylistMode.valueOf(modeName);
		}
		
		if (mode == null) {
			if (this.playlist != null)
				mode = this.playlist.playlistMode;
			else if (this.audioService != null)
				mode = this.audioService.getPlaylistMode();
			else
				mode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return mode;
	}

	// remember list position, player state and current track
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is enabled, share is always shown as an action with its icon; when
		// disabled, it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The refresh entry is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed is started now.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshIndicator();
			}
		}
		else {
			// Clearing refreshItem makes later calls to showRefreshIndicator defer instead of
			// drawing into a removed entry.
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	  
    /**
     * Called when a menu is opened from the dropdown menu button or the menu button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry for the stored shuffle mode: SEQUENTIAL checks "off", any other
		// mode checks "on".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistMode mode = getShuffleMode();
				MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// ONE_TRACK checks "single", ALL_TRACKS checks "all", and every other mode falls back to
		// "off".
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// handled stays false for the shuffle entries and for repeat entries chosen without a
		// playlist, so those also go to super's handler and its result is returned.
		switch (item.getItemId()) {
	    	case R.id.shuffle_mode_off:
	    	case R.id.shuffle_mode_on:
		    	setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.PlaylistMode.SHUFFLE : Playlist.PlaylistMode.SEQUENTIAL, null);
		        break;
	    	case R.id.repeat_mode_single:
		        if (this.playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			        handled = true;
		        }
		        break;
	    	case R.id.repeat_mode_all:
		        if (this.playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			        handled = true;
		        }
		        break;
	    	case R.id.repeat_mode_off:
		        if (this.playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.OFF, null);
			        handled = true;
		        }
		        break;
		        
	        // Stop goes to the service as an intent, regardless of which playlist it is playing.
	        case R.id.stop:
	            if (this.audioService != null) {
	    			/* Request audio service to stop */
		    		Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    		startService(playIntent);
	            }
	            handled = true;
	        	break;
	        // Share text is chosen in order: the service's now-playing text (unless it is
	        // no_track) plus the item's URL when shouldShareUrl allows it; otherwise this
	        // playlist's current track through buildShareText; otherwise the station name. For
	        // example, "Song" with a shared URL becomes listening_to("Song <url>").
	        case R.id.share:
	        	String shareText = "";
			    if (this.audioService != null && this.audioService.hasTrack()) {
				    String listeningTo = this.audioService.getNowPlayingText();
				    if (listeningTo != null && listeningTo.length() > 0 && !listeningTo.equals(getString(R.string.no_track))) {
				    	shareText = getString(R.string.listening_to, listeningTo);
			    	}
		        	
				    // append the link if the item has one to share
				    AudioItem audioItem = this.audioService.getCurrentItem();
				    if (audioItem != null) {
				    	if (audioItem.shouldShareUrl()) {
				    		if (shareText.length() > 0)
				    			shareText += " ";
				    		shareText += audioItem.url;
				    	}
				    }
			    }
		        else if (this.playlist != null) {
		        	int track = this.playlist.getCurrentIndex();
		        	if (track != -1)
		        		shareText = buildShareText(this.playlist.getCurrentTrack());
		        }
		        
		        // if nothing playing (empty string), set share text to the app name
		        if (shareText.length() == 0) {
	        		shareText = getString(R.string.listening_to, AppInfo.getStationName(this, this.appId));
	            }
		        
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
			    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			    startActivity(shareIntent);
	            handled = true;
	        	break;
            // The list position is saved first, because the expanded list is redrawn through
            // refreshPlaylistAdapter, which scrolls back to the stored row.
            case R.id.refresh:
				// save current state
				savePlaylistState();

                startPlaylistExpand();

        		handled = true;
                break;
	        // This entry always answers with the no_current_track message.
	        case R.id.goto_current_track:
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and this playlist matches the service's, as decided by
	 * Playlist.matches; it gates the service-driven UI updates and the prev and next buttons.
	 */
	private boolean isPlayingPlaylist() {
    	return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
        // An empty or invalid position produces an empty menu.
        if (this.playlist == null) return;
        
        if (!this.playlist.isValidIndex(position)) return;
        
        // set title of context menu to the name of the audioItem, if it has one; otherwise, use the default title
        AudioItem audioItem = this.playlist.getTrack(position);
        if (audioItem != null) {
	        // Each entry uses the row position as its item id and the action as its group id: 6
	        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches
	        // on the group and reads the position back from the id.
	        menu.setHeaderTitle(audioItem.title);
	        
	        final int GROUP_ID_TRACK_INFO = 6;
	        menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
	        // use default context menu title
	        menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on a device that hasTelephony accepts; notification and
        // alarm do not depend on that check.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            final int GROUP_ID_SET_RINGTONE = 1;
	        String addTo = getString(R.string.audio_context_menu_ringtone);
	        menu.add(GROUP_ID_SET_RINGTONE, position, 0, addTo);
        }

        if (this.notificationEnabled) {
            final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
        	String addTo = getString(R.string.audio_context_menu_notification_sound);
	        menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, addTo);
        }
        
        if (this.alarmEnabled) {
            final int GROUP_ID_SET_ALARM_SOUND = 3;
        	String addTo = getString(R.string.audio_context_menu_alarm_sound);
	        menu.add(GROUP_ID_SET_ALARM_SOUND, position, 0, addTo);
        }
        
        if (this.shareEnabled) {
            final int GROUP_ID_SHARE = 4;
        	String prompt = getString(R.string.audio_context_menu_share);
	        menu.add(GROUP_ID_SHARE, position, 0, prompt);
        }
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 is passed to the base handler.
        int position = item.getItemId();
 
        // get selected row ID
        if (position == -1) {
        	return super.onContextItemSelected(item);
        }
        
		switch(item.getGroupId()) {
	        // Groups 1 to 3 follow the same path. On API 23 and later without write-settings
	        // access, the system settings screen comes first, and onActivityResult resumes the
	        // flow. Otherwise storage permission is checked, and the request code later selects
	        // the ringtone type.
	        case 1:      
		        if (this.ringtoneEnabled) {
		            if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
			        	requestSettingsWrite(1, position);
		        	}
		            else {
		        		requestFileWrite(1, position);
		        	}
		        }
	        	break;
	        case 2:
		        if (this.notificationEnabled) {
		            if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
			        	requestSettingsWrite(2, position);
		        	}
		            else {
		        		requestFileWrite(2, position);
		            }
		        }
	        	break;
	        case 3:
		        if (this.alarmEnabled) {
		            if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
			        	requestSettingsWrite(3, position);
		        	}
		            else {
		        		requestFileWrite(3, position);
		        	}
		        }
	        	break;
	        // Shares the tapped row rather than the playing track, with a toast when there is no
	        // playlist or no item.
	        case 4:      
				Intent shareIntent = null;
		        if (this.shareEnabled) {
		            if (this.playlist != null) {
		        		AudioItem audioItem = this.playlist.getTrack(position);
		                if (audioItem != null) {
			        		String shareText = buildShareText(audioItem);
			        		// if nothing playing, set share text to the app name
			        		if (shareText.length() == 0) {
			        			shareText = getString(R.string.listening_to, AppInfo.getStationName(this, this.appId));
			                }
			        		shareIntent = new Intent(Intent.ACTION_SEND);
			        		shareIntent.setType("text/plain");
			                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		                }
		                else {
		                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                }
		        	}
		        	else {
		        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
	                if (shareIntent != null) {
				        startActivity(shareIntent);
	                }
				}
	        	break;
	        // stream
	        case 11:
		        // Streams a cacheable, non-live track through the cache. The play intent is
		        // wrapped in a PendingIntent that the cache service can fire, carrying the
		        // playlist id, the manager prefix, the title and a second PendingIntent that
		        // reloads Audio391447_playlist.json. Without a bound cache service, the same
		        // request is sent as a DOWNLOAD intent.
		        if (this.playlist != null) {
		    		// get selected audioItem
		    		AudioItem audioItem = this.playlist.getTrack(position);
			    	if (audioItem != null && audioItem.isCacheable() && audioItem.trackType.isLiveStream() == false) {
						// A fresh request code per PendingIntent keeps two requests from being
						// treated as the same PendingIntent, since intents that differ only in
						// extras compare equal.
						int requestId = IdGenerator.nextId();
						Playlist thisPlaylist = this.playlist;
						String title = audioItem.title;
	
			    		Intent intent = new Intent("com.melsano.wannaone.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.melsano.wannaone.extra.TRACK_INDEX", position);
						intent.putExtra("com.melsano.wannaone.extra.PLAYER_TYPE", 0);
						if (thisPlaylist != null)
							intent.putExtra("com.melsano.wannaone.extra.PLAYLIST_ID", thisPlaylist.id);
						intent.putExtra("com.melsano.wannaone.extra.PLAYLIST_MANAGER_PREFIX", Audio391447_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.melsano.wannaone.extra.TITLE", title);
						}
			    		Intent loadIntent = Audio391447_PlaylistManager.createLoadIntent(this, "Audio391447_playlist.json");
			    		PendingIntent reloadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
						intent.putExtra("com.melsano.wannaone.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistPendingIntent);
						// get PendingIntent
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (pendingIntent != null) {
					    	boolean autoPlay = true;
					    	if (this.audioCacheService != null) {
					    		this.audioCacheService.download(audioItem.url, false, autoPlay, pendingIntent);
					    	}
					    	else {
								Intent cacheIntent = new Intent("com.melsano.wannaone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.melsano.wannaone.extra.AUTOPLAY", autoPlay);
								cacheIntent.putExtra("com.melsano.wannaone.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
					    	}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
			    	}
				}
	        	break;
	        // download
	        case 12:
		        // Same checks as streaming, but the download is started without autoplay.
		        if (this.playlist != null) {
		    		// get selected audioItem
		    		AudioItem audioItem = this.playlist.getTrack(position);
			    	if (audioItem != null && audioItem.isCacheable() && audioItem.trackType.isLiveStream() == false) {
				    	if (this.audioCacheService != null) {
				    		this.audioCacheService.startDownload(audioItem.url);
				    	}
				    	else {
							Intent cacheIntent = new Intent("com.melsano.wannaone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.melsano.wannaone.extra.AUTOPLAY", false);
							startService(cacheIntent);
				    	}
			    	}
				}
	        	break;
	        // cancel
	        case 13:
		        // Cancelling needs the bound cache service; there is no intent fallback here.
		        if (this.playlist != null && this.audioCacheService != null) {
		    		AudioItem audioItem = this.playlist.getTrack(position);
		    		if (audioItem != null) {
				    	this.audioCacheService.cancelDownload(audioItem.url);
		    		}
				}
	        	break;
	        // play
	        case 14:
	    		// Play and resume both restart the row through playTrack.
	    		playTrack(position);
	        	break;
	        // resume (if paused)
	        case 15:
	    		playTrack(position);
	        	break;
	        // pause
	        case 16:
	    		// Pause and stop act only when the service is playing this playlist and the row is
	    		// its current track; otherwise the selection does nothing.
	    		if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
			    	/* Request audio service to pause */
		    		this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
		    		Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
		    		startService(playIntent);
	    		}
	        	break;
	        // stop
	        case 17:
	    		if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
			    	/* Request audio service to stop */
		    		this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
		    		Intent playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		    		startService(playIntent);
	    		}
	        	break;
	        // reset position
	        case 18:
	        	// For the current track of the playing list, the service seeks to 0 and the cached
	        	// progress is cleared. For any other row, only the cached progress is cleared, and
	        	// only with a bound cache service. Rows are redrawn only when something was reset.
	        	boolean stateReset = false;
	    		if (this.audioService != null && this.playlist != null) {
	    			if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null)
							this.audioCacheService.setItemProgress(this.playlist.getTrackUrl(position), 0);
						stateReset = true;
	    			}
	    			else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getTrackUrl(position), 0);
						stateReset = true;
	    			}
	    			
			        if (stateReset) {
				        // refresh UI from playlist
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null)
				        	adapter.notifyDataSetChanged();
			        }
	    		}
	        	break;
	        // delete
	        case 19:
	        	// Deletes the cached file directly when the cache service is bound, or through a
	        	// DELETE intent otherwise.
	        	if (this.playlist != null) {
		    		// get selected audioItem
		    		AudioItem audioItem = this.playlist.getTrack(position);
			    	if (audioItem != null) {
				    	if (this.audioCacheService != null) {
				    		this.audioCacheService.deleteCachedFile(audioItem.url);
				    	}
				    	else {
				    		Intent cacheIntent = new Intent("com.melsano.wannaone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
				    	}
		    		}
				}
	        	break;
	        // track info
	        case 6:
	        	// Stores the row and opens progress dialog 3; onPrepareDialog then starts the
	        	// lookup, and the result ends in dialog 2.
	        	if (this.playlist != null) {
		    		// get selected audioItem
		    		AudioItem audioItem = this.playlist.getTrack(position);
			    	if (audioItem != null) {
				        this.gettingTrackItem = audioItem;
				        this.showDialog(3);
			    	}
	        	}
	        	break;
	        default:
	            return super.onContextItemSelected(item);
        }
        
    	// Every handled group reports the selection as consumed.
    	return true;
    }

	// bring a newly loaded playlist in line with the playlist the audio service is playing
	private void syncPlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist boundServicePlaylist = this.audioService.getPlaylist();
			if (boundServicePlaylist != null) {
				Playlist.validate();
				// Both callers assign the field before calling, so this.playlist is newPlaylist at
				// this point.
				if (!boundServicePlaylist.isIdentical(this.playlist)) {
					if (!boundServicePlaylist.matches(newPlaylist))
						return;
					// find the track the service is on in the new playlist
					int trackPos = boundServicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its track is the item the
					// service reports as current. Otherwise the new list is searched by item, then
					// by URL, and -1 means the track was not found.
					if (trackPos == -1 || !AudioItem.areSame(boundServicePlaylist.getTrack(trackPos), this.audioService.getCurrentItem())) {
						AudioItem boundServiceItem = this.audioService.getCurrentItem();
						if (boundServiceItem != null) {
							trackPos = newPlaylist.indexOf(boundServiceItem);
							if (trackPos == -1)
								trackPos = newPlaylist.indexOfUrl(boundServiceItem.url);
						}
						else
							trackPos = -1;
					}
					// An index not found in the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(trackPos))
						newPlaylist.setCurrentIndex(trackPos);
				}

				newPlaylist.playerState = this.audioService.getState();
			}
			// The service gets the new list even when it had none before.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Both icons follow the stored preferences rather than the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Stores the pending request, then checks storage permission. When it is granted, the ringtone
	 * is set at once (1 ringtone, 2 notification, 3 alarm) and the pending fields are cleared.
	 * When it is missing, either a rationale dialog is shown whose OK requests it, or it is
	 * requested directly; onRequestPermissionsResult finishes the request.
	 */
	private void requestFileWrite(int requestCode, int selectedTrack) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = selectedTrack;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
				                // The code is read from the field when OK is tapped, so it is the
				                // one stored by this call.
				                ActivityCompat.requestPermissions(Audio391447.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
								
							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
                };
                
                showPermissionDialog(message, positiveListener, cancelListener);
            } else {
                // permission has not been granted yet; request it directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
		else {
			switch (requestCode) {
				case 1: setRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3:	setRingtone(selectedTrack, RingtoneManager.TYPE_ALARM); break;
			}
			
			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}
	
	/**
	 * Both buttons share one click listener, which switches on the button id; the cancel listener
	 * covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog = builder
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, positiveListener)
		.setNegativeButton(android.R.string.cancel, positiveListener)
		.setOnCancelListener(cancelListener)
		.create();
		alertDialog.show();
	}
	
	/**
	 * Only the first grant result is checked. The pending fields are cleared afterwards for every
	 * request code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
	           if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	           }
				break;
				
			case 3:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
				break;
				
            default:
       			 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
       			 break;
		}

		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_SETTING = 50;
	
	/**
	 * Explains why write-settings access is needed; OK opens the system screen, and its result
	 * returns to onActivityResult with REQUEST_PERMISSION_SETTING.
	 */
	private void requestSettingsWrite(int requestCode, int selectedTrack) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = selectedTrack;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
				        {
				        	// start settings activity
				            Intent action = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				            // The package URI opens the settings screen on this app's own entry.
				            action.setData(Uri.parse("package:com.melsano.wannaone"));
				            startActivityForResult(action, REQUEST_PERMISSION_SETTING);
				        }
						break;
						
					case Dialog.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
        };
        
        showPermissionDialog(message, positiveListener, cancelListener);
	}
	
	/**
	 * Below API 23 the permission is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
    /**
     * Turns an item and optional stream status into the info dialog's fields. The task and item
     * are cleared on the calling thread; the rest is posted to the UI thread, which closes
     * progress dialog 3 and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus info) {
    	this.trackInfoTask = null;
    	gettingTrackItem = null;
    	
    	if (this.handler == null) return;
    	handler.post(new Runnable() {
	       @Override
	       public void run() {
	        	// get rid of progress meter
	        	removeDialog(3);
	        	
	    		// == compares references, so only a null status or the very instance returned by
	    		// empty() gives the title-only view with no status section.
	    		if (info == null || info == ShoutcastStatus.empty()) {
	    			trackInfoTitle = audioItem.title;
	    			trackInfoShoutcast = "";
	    		}
	    		else {
	    			String eol = System.getProperty("line.separator");
	    			
	    			// With title "Radio" and song "Tune", the dialog title becomes "Radio", two
	    			// line separators, then "Tune"; an empty song title leaves just "Radio".
	    			String newTitle = info.getSongTitle();
	    			if (newTitle.length() > 0) {
	    				trackInfoTitle = audioItem.title + eol + eol + info.getSongTitle();
	    			}
	    			else
	    				trackInfoTitle = audioItem.title;

	    			String offline = getString(R.string.metadata_status_offline);
	    			String online = getString(R.string.metadata_status_online);
	    			// streamStatus 0 reads as offline and any other value as online. The status
	    			// block is five lines: live status, current and unique listeners, peak, max
	    			// and bitrate.
	    			String trackInfoLiveStatus = info.streamStatus == 0 ? offline : online;
	    			String trackInfoCurrentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
	    			String trackInfoPeakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
	    			String trackInfoMaxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
	    			String trackInfoBitrate = getString(R.string.metadata_bitrate, info.bitrate);

	    			String shoutcastDescription =
	    					trackInfoLiveStatus + eol +
	    					trackInfoCurrentListeners + eol +
	    					trackInfoPeakListeners + eol +
	    					trackInfoMaxListeners + eol +
	    					trackInfoBitrate;
	    			
	    			trackInfoShoutcast = shoutcastDescription;
	    		}
	    		
		        // Artist, album and year are blanked, so onPrepareDialog hides those sections for
		        // every track shown this way.
		        trackInfoArtist = "";
		        trackInfoAlbum = "";
		        trackInfoYear = "";
		        trackInfoDescription = audioItem.description;

		        // A new result always opens at the top of the dialog.
		        trackInfoScrollY = 0;
	            
	            showingTrackInfo = true;
		        showDialog(2);
		       }
	    });
    }
    
    // the track info helpers' steps: clear the shown info, drop the fetch, open at the top
    static void clearTrackInfo(Audio391447 owner) {
    	// All six fields become null, so the next showing of dialog 2 displays the no-title text
    	// and hides every other section.
    	owner.trackInfoTitle = owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = owner.trackInfoDescription = null;
    }

    /**
     * Cancels any running lookup and forgets its item, so a saved bundle no longer marks the info
     * flow as in progress.
     */
    static void cancelQueryTrackInfoTask(Audio391447 owner) {
    	if (owner.trackInfoTask != null) {
    		owner.trackInfoTask.cancel(true);
    		owner.trackInfoTask = null;
    	}
    	owner.gettingTrackItem = null;
    }

    static void resetTrackInfoScroll(Audio391447 owner) {
    	owner.trackInfoScrollY = 0;
    }

    /**
     * A null URL also counts as not new, so a live stream without a URL shows empty info instead
     * of fetching.
     */
    private boolean isNewUrl(String url) {
    	return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is the indeterminate progress shown
     * while a lookup runs. The activity creates each id once and reuses it, and removeDialog
     * discards it so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	final Audio391447 mainActivity = this;
        Dialog dialog = null;
        switch (id) {
		case 2:
	        LayoutInflater inflater = LayoutInflater.from(this);
	        // Inflated without a parent and kept in a field, so onPrepareDialog and
	        // onSaveInstanceState can reach its views.
	        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        
	        // set up alert dialog
	        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
	        dialog = builder
	        .setTitle(R.string.track_info_title)
	        .setView(this.trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int whichButton) {
		        	 // Both OK and cancel clear the flag, so a later recreation does not reopen
		        	 // the dialog.
		        	 mainActivity.showingTrackInfo = false;
		         }
		      })
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
		         @Override
		         public void onCancel(DialogInterface dialog) {
		        	 mainActivity.showingTrackInfo = false;
		         }
		      })
			.create();
			
			break;
			
		case 3:	
	        ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	// Cancelling the progress dialog stops the lookup and removes the dialog only
	            	// when a task exists; otherwise the dialog just closes.
	            	if (trackInfoTask != null) {
		            	trackInfoTask.cancel(true);
		            	trackInfoTask = null;
	            		gettingTrackItem = null;
	            		removeDialog(3);
	            	}
	            }
	        });
        	dialog = progressDialog;
        	break;
        	
		default:
	        dialog = super.onCreateDialog(id);
        	break;
        }
        
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Runs before every showing: id 2 copies the fields into the view, id 3 starts the lookup
    	// for gettingTrackItem.
    	super.onPrepareDialog(id, dialog);

    	// show track info in dialog
    	if (id == 2) {
            // Nothing is filled unless the info flow is active and the view has been inflated.
            if (this.showingTrackInfo && trackInfoView != null) {
		        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
	    		if (view != null) {
	        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	        			view.setText(trackInfoTitle);
	        		}
	        		else
	        			view.setText(getString(R.string.track_has_no_title));
	    		}
	            
	            // is there an artist?
	            View heading = trackInfoView.findViewById(R.id.artist_heading);
	            View line = trackInfoView.findViewById(R.id.artist_line);
	            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if (line != null)
	            		line.setVisibility(View.VISIBLE);
		    		if (view != null) {
	            		view.setText(trackInfoArtist);
	            		view.setVisibility(View.VISIBLE);
		    		}
	            }
	            else {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
		    		if (view != null)
		    			view.setVisibility(View.GONE);
	            }

	            // is there an album?
	            heading = trackInfoView.findViewById(R.id.album_heading);
	            line = trackInfoView.findViewById(R.id.album_line);
	            view = (TextView) trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if (line != null)
	            		line.setVisibility(View.VISIBLE);
		    		if (view != null) {
	            		view.setText(trackInfoAlbum);
	            		view.setVisibility(View.VISIBLE);
		    		}
	            }
	            else {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
		    		if (view != null)
		    			view.setVisibility(View.GONE);
	            }
	            
	            // is there a year?
	            heading = trackInfoView.findViewById(R.id.year_heading);
	            line = trackInfoView.findViewById(R.id.year_line);
	            view = (TextView) trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if (line != null)
	            		line.setVisibility(View.VISIBLE);
		    		if (view != null) {
	            		view.setText(trackInfoYear);
	            		view.setVisibility(View.VISIBLE);
		    		}
	            }
	            else {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
		    		if (view != null)
		    			view.setVisibility(View.GONE);
	            }
		        
	            // is there a Shoutcast label and info?
	            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            line = trackInfoView.findViewById(R.id.shoutcast_line);
	            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if (line != null)
	            		line.setVisibility(View.VISIBLE);
		    		if (view != null) {
	            		view.setText(trackInfoShoutcast);
	            		view.setVisibility(View.VISIBLE);
		    		}
	            }
	            else {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
		    		if (view != null)
		    			view.setVisibility(View.GONE);
	            }
	            
	            // is there a description?
	            heading = trackInfoView.findViewById(R.id.description_heading);
	            line = trackInfoView.findViewById(R.id.description_line);
	            view = (TextView) trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
	            	if (line != null)
	            		line.setVisibility(View.VISIBLE);
		    		if (view != null) {
	            		view.setText(trackInfoDescription);
	            		view.setVisibility(View.VISIBLE);
			            // scroll to position
			            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			            if (scrollView != null) {
			            	// The scroll is posted so it runs after the view has been laid out;
			            	// scrolling sooner would not take effect.
			            	scrollView.post(new Runnable() {
			            		@Override
			            		public void run() {
			            			scrollView.scrollTo(0, trackInfoScrollY);
			            		}
			            	});
			            }
		    		}
	            }
	            else {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
		    		if (view != null)
		    			view.setVisibility(View.GONE);
	            }
	        }
    	}
    	// get stream metadata or get file metadata
    	else if (id == 3) {
	        // Live streams are queried for stream status, asset tracks are read through an
	        // AssetFileDescriptor, and other tracks are read by URL. With no item, an empty info
	        // dialog is posted instead.
	        final AudioItem gettingTrackItem = this.gettingTrackItem;
	        if (gettingTrackItem != null) {
				if (gettingTrackItem.trackType.isLiveStream()) {
			        // A live stream whose file name equals lastBadUrl is not fetched again. Empty
			        // info is shown at once instead.
			        boolean isNew = isNewUrl(gettingTrackItem.url);
	        		// A URL different from lastBadUrl is fetched; the last failed URL goes
	        		// straight to empty info without another request.
	        		if (isNew) {
	        			this.gettingTrackItem = gettingTrackItem;
	        			Audio391447FetchCallback infoCallback = new Audio391447FetchCallback(this, gettingTrackItem);
	        			ShoutcastTrackInfoTask infoFetchTask = new ShoutcastTrackInfoTask(infoCallback);
	        			this.trackInfoTask = infoFetchTask;
				        infoFetchTask.execute(new String[]{gettingTrackItem.url});
	        		}
	        		else
	        			// call back with empty info
	        			showTrackInfo(gettingTrackItem, ShoutcastStatus.empty());
				}
				else {
					this.gettingTrackItem = gettingTrackItem;
	        		Audio391447TrackInfoListener infoCallback = new Audio391447TrackInfoListener(this, gettingTrackItem);
				
	        		if (gettingTrackItem.isAsset()) {
	        			AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
	        			this.trackInfoTask = assetInfoTask;

						try {
	    					String filename = gettingTrackItem.url;
	    					// a screen recreated while its manager loads has no playlist yet: its base path is the folder
	    					String assetFolder = this.playlist != null ? this.playlist.folder : "Audio391447/playlist_841265_750743_391447";
	    					// asset files may have paths relative to an asset folder
	    					String assetFilename = assetFolder == null || "".equals(assetFolder) ? filename : assetFolder + "/" + filename;
	    					AssetFileDescriptor fd = getAssets().openFd(assetFilename);
	    	        		assetInfoTask.execute(new AssetFileDescriptor[]{fd});
						}
						catch (IOException e) {
							// On a failed open the task and item are cleared, and showTrackInfo is
							// posted with null, which shows the title and description only.
							e.printStackTrace();
			        		this.trackInfoTask = null;
			        		this.gettingTrackItem = null;

				    		if (this.handler != null) {
				    			// must run on UI thread
					    		handler.post(new Runnable() {
					    			@Override
					    			public void run() {
					    				showTrackInfo(gettingTrackItem, null);
					    			}
					    		});
				    		}
						}
	        		}
	        		else {
	        			AudioMetadataTask itemInfoTask = new AudioMetadataTask(infoCallback);
	        			this.trackInfoTask = itemInfoTask;
				        itemInfoTask.execute(new String[]{gettingTrackItem.url});
	        		}
				}
	        }
			else {
	    		// With no item, every field is blanked, so dialog 2 shows the no-title text and no
	    		// sections; it is opened before progress dialog 3 is removed.
	    		if (this.handler != null) {
	    			// must run on UI thread
		    		handler.post(new Runnable() {
	    	    		@Override
	    	    		public void run() {
	    	    			trackInfoTitle = "";
	    	    			trackInfoShoutcast = "";
	    	    	        trackInfoArtist = "";
	    	    	        trackInfoAlbum = "";
	    	    	        trackInfoYear = "";
	    	    	        trackInfoDescription = "";
	    	    	        
	    	    	        showingTrackInfo = true;
	    			        showDialog(2);
	    	        		removeDialog(3);
					    }
		    		});
	    		}
			}
        }
    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // On return from the system settings screen, a granted permission moves on to the storage
       // check with the stored request; a refusal clears it. Every result is also passed to super.
       if (requestCode == REQUEST_PERMISSION_SETTING) {
           if (canWriteSettings()) {
               if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                   requestFileWrite(this.permissionRequestCode, this.permissionTrackIndex);
               }
           }
           else {
       		    this.permissionRequestCode = -1;
       		    this.permissionTrackIndex = -1;
           }
       }
       
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device whose phone type is PHONE_TYPE_NONE has no telephony; when the manager is
		// unavailable, telephony is assumed present.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Needs mounted external storage and a valid row. A live stream is refused with a message
	 * naming the sound type, and a ringtone is refused without telephony, while notification and
	 * alarm sounds are still allowed. The copy itself runs in SetRingtoneService with the item,
	 * folder and type.
	 */
	private void setRingtone(int selectedTrack, int ringtoneType) {
		String environment = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(environment)) {
			AudioItem audioItem = null;
	
			// get selected audioItem
			if (this.playlist != null) {
				audioItem = null;
				if (this.playlist.isValidIndex(selectedTrack))
					audioItem = this.playlist.getTrack(selectedTrack);
				if (audioItem != null) {
					// we were able to get selected item
					if (audioItem.trackType.isLiveStream()) {
				        String type = getRingtoneLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
					}
					else {
						boolean hasTelephony = hasTelephony();
						if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// Let it copy in a separate thread
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.melsano.wannaone.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.melsano.wannaone.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.melsano.wannaone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
	        String type = getRingtoneLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		String type;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: type = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: type = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: type = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
        return type;
	}
	
	/**
	 * With a title, known album, artist and year are appended in parentheses, comma-separated, in
	 * that order, followed by the URL when shouldShareUrl allows. "Song" with album "A" and artist
	 * "B" gives "Song (A, B)". With no title, the URL alone is used. The result is always wrapped
	 * in the listening_to string, even when empty.
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
    	if (audioItem != null) {
	    		String title = audioItem.title;
	    		if (title != null && title.length() > 0) {
	    			String album = audioItem.album;
	    			String artist = audioItem.artist;
	    			String year = audioItem.year;
	    			boolean hasAlbum = album != null && album.length() > 0;
	    			boolean hasArtist = artist != null && artist.length() > 0;
	    			boolean hasYear = year != null && year.length() > 0;
	    			if (hasAlbum || hasArtist || hasYear) {
	    				title += " (";
	    				if (hasAlbum) {
	    					title += album;
	    					if (hasArtist)
	    						title += ", " + artist;
	    					if (hasYear)
	    						title += ", " + year;
	    				} 
	    				else if (hasArtist) {
	    					title += artist;
	    					if (hasYear)
	    						title += ", " + year;
	    				} else if (hasYear)
	    					title += year;
	    				title += ")";
	    			}
	    			shareText = title;
	    			// append the link if the item has one to share
	    			if (audioItem.shouldShareUrl()) {
		    			if (shareText.length() > 0)
	    					shareText += " ";
	    				shareText += audioItem.url;
	    			}
	        	}
	        	else {
	        		String url = audioItem.url;
	        		if (url != null && url.length() > 0) {
	        			shareText = audioItem.url;
	        		}
	            }
	    	}
    	shareText = getString(R.string.listening_to, shareText);

	    return shareText;
	}

	@Override
	public void onClick(View v) {
		// A null view is ignored; the rest dispatches on the clicked view's id.
		if (v == null) return;
		
		int viewId = v.getId();
		if (viewId == R.id.play) {
			// Play hands this playlist to the service and starts at its current index, or at 0
			// when there is no playlist.
			if (this.audioService != null) {
				/* Request audio service to start */
				audioService.setPlaylist(this.playlist);
				audioService.startPosition = 0;
			    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playerType = 0;
				int initialTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.melsano.wannaone.extra.TRACK_INDEX", initialTrack);
				playIntent.putExtra("com.melsano.wannaone.extra.PLAYER_TYPE", playerType);
				startService(playIntent);
			}
		}
		else if (viewId == R.id.pause) {
			if (this.audioService != null) {
				/* Request audio service to pause */
				    Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				    startService(playIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (this.audioService != null) {
				/* Request audio service to stop */
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// is this the playing playlist?
			if (isPlayingPlaylist()) {
				/* Request audio service to go to the previous track */
				Intent playIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(playIntent);
			}
			else {
				if (this.playlist != null) {
					this.playlist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	
		else if (viewId == R.id.next) {
			// is this the playing playlist?
			if (isPlayingPlaylist()) {
				/* Request audio service to go to the next track */
				Intent playIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(playIntent);
			}
			else {
				if (this.playlist != null) {
					this.playlist.moveNext(Playlist.AddReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// change to opposite mode
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a message at
			// each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
			        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
			        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Before the menu has a refresh entry, the request is remembered in startProgressWhenReady and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void showRefreshIndicator() {
		// show progress indicator in actionbar
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		}
		else
			this.startProgressWhenReady = true;	// start it when the action button is ready
	}
	private void hideRefreshIndicator() {
		// hide progress indicator in actionbar
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}
		// Also cancels a deferred start, so a menu created after this shows no spinner.
		this.startProgressWhenReady = false;
	}

	// ask the playlist manager to load the saved playlist if it isn't older than maxAgeMs
	private void loadPlaylist(long maxAgeMs) {
		// Sends the maximum age with the request; the manager answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.melsano.wannaone.Audio391447.PlaylistManager.action.LOAD", null, this, Audio391447_PlaylistManager.class);
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME", "Audio391447_playlist.json");
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.melsano.wannaone.Audio391447.PlaylistManager.action.SAVE", null, this, Audio391447_PlaylistManager.class);
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME", "Audio391447_playlist.json");
		// The list to write is passed through the manager's static holder, set before
		// startService; the manager answers with PLAYLIST_SAVED, which this screen does not act
		// on.
		Audio391447_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	// update our player following play or a broadcast, or when getting a connection to the service
	private void updatePlayerControls() {
		// Looked up on every call because onStop nulls the field.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (this.seekBar != null) {
			// When the service is not playing this list, the controls are reset to the idle state:
			// disabled seek bar, play button, zero times and no_track.
			if (audioService == null || !isPlayingPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				showPlayingState(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				// set the "Now Playing" text to "No Track"
				setTrackTitle(getString(R.string.no_track));
				resetBlinker();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text exists yet, or it
					// reads no_track, so error messages and stream text already shown stay in
					// place.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
	
					int currentPosition = audioService.getPosition();
					// A position of -1 from the service is shown as 0:00 with the bar at 0; the
					// total time likewise shows 0:00 for a duration of -1.
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						String position = TimeFormat.format(currentPosition);
						setCurrentTime(position);
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						String duration = TimeFormat.format(totalDuration);
						setTotalTime(duration);
					}
					else
						setTotalTime("0:00");
					// Starts the once-per-second position updater, which keeps rescheduling itself
					// while playing.
					if (audioService.isPlaying())
						this.seekBar.postDelayed(positionUpdater, 1000);
				}
				else {
					this.seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service is playing this list;
						// the time label follows the drag in either case.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							String position = TimeFormat.format(progress);
							setCurrentTime(position);
						}
					}
				});
				// make sure buttons display correct state
				showPlayingState(audioService.isPlaying());
			}
		}
    }
	
	// shows UI indicators of playing or not playing
	// based on our state, and the state of the audio service
	private void showPlayingState(boolean isPlaying) {
		// The pause button is shown only when playing and the service holds this list; otherwise
		// the play button is shown.
		isPlaying = isPlaying && isPlayingPlaylist();

    	if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null) {
	        if (isPlaying) {
	        	playButton.setVisibility(View.GONE);
	        }
	        else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
    	}
    	
    	if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null) {
	        if (isPlaying) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
	        else {
	        	pauseButton.setVisibility(View.GONE);
	        }
    	}
	}

 	/**
 	 * SHUFFLE keeps the current drawable and tints it with the accent; every other mode restores
 	 * the shuffle drawable in iconColor.
 	 */
 	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);		
 	    if (shuffleButton != null) {
		    switch (mode) {
			    case SEQUENTIAL:
		            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			      	break;
			    case SHUFFLE:
		            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			      	break;
			      	default:
		            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		            break;
	 	    }
 	    }
	}

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * with the accent; OFF and any other mode use the plain drawable in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
		    switch (mode) {
		        case OFF:
		    	    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		      	break;
		        case ONE_TRACK:
		    	    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		      	break;
		        case ALL_TRACKS:
		    	    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            	repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
		            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		      	break;
			    default:
		    	    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    }
        }
	}

    // display a message via the toast mechanism
    private void showToast(String message) {
	    // A single Toast is reused and its text replaced on each call; empty or null messages show
	    // nothing.
	    if (message != null && message.length() > 0) {
		    if (this.toast == null) 
			    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    if (this.toast != null) {
			    this.toast.setText(message);
			    this.toast.show();
		    }
	    }	
    }
    
    /**
     * Both time setters look their view up lazily and cache it, and do nothing when the layout has
     * no such view.
     */
    private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(currentTime);
	}

	private void setTrackTitle(String newTrackTitle) {
		// statusText is updated even when no title view exists, so saved state still records the
		// latest text.
		this.statusText = newTrackTitle;
		if (this.titleView == null)
			this.titleView = (TextView) findViewById(R.id.track_title);
		if (this.titleView != null)
			this.titleView.setText(newTrackTitle);
	}

	private void resetBlinker() {
        // reset blinking of current time UI
        if (this.blinker != null && this.currentTimeView != null) {
    		this.blinker.stop();
   			this.currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	private boolean cachedFileExists(String filePath) {
		// True only with a bound cache service, a non-empty path and a file at the location the
		// cache service reports for it.
		return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(this.audioCacheService.getPath(filePath)).exists();
	}
	
	/**
	 * Moves the seek bar and time label once per second. The chain stops when the service
	 * reference is gone, when the seek bar has been nulled by onStop, or when the service is no
	 * longer playing.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					String position = TimeFormat.format(currentPosition);
					setCurrentTime(position);
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				// keep updating while playing
				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			}
		}
	};

	// brings the cache state of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The screen whose playlist and services are read; it must be set before execute, since
		 * doInBackground dereferences it straight away.
		 */
		Audio391447 activity;

		/**
		 * Rows are redrawn only when a pass finished uncancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isEnabled();
				boolean downloadAllowed = CacheSettings.isAutoCacheEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For a different playlist, each track is compared with AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.getTrackCount();
					changed = false;
					// The count is read once, and the loop stops early when the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getTrack(i);
						if (audioItem != null) {
							String fileName = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.permanent) {
									if (!(storageAvailable && activity.cachedFileExists(fileName))) {
										activity.audioCacheService.setFileFlag(fileName, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(fileName)) {
										activity.audioCacheService.setFileFlag(fileName, true);
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
										activity.audioCacheService.startDownload(audioItem.url);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A current track that is neither playing nor paused keeps
										// its status and does not mark the pass as changed.
										continue;
									}
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.getTrackCount();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getTrack(i);
						if (audioItem != null) {
							String fileName = audioItem.url;
							if (activity.audioCacheService.isTracked(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.permanent) {
									if (storageAvailable && activity.cachedFileExists(fileName)) {
										continue;
									}
									activity.audioCacheService.setFileFlag(fileName, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(fileName)) {
										activity.audioCacheService.setFileFlag(fileName, true);
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		/**
		 * After a cancel, onPostExecute is not called, so a cancelled pass never redraws rows.
		 */
		@Override
		protected final void onCancelled() {
		}
	}
}
