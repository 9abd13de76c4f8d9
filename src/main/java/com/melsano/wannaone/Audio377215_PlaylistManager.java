package com.melsano.wannaone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * <p>The PlaylistManager service loads a saved playlist file, expands the
 * current playlist from string array resources and saves the playlist in
 * the background. Progress is reported through local broadcasts and a
 * status stored in the shared preferences.</p>
 */
public class Audio377215_PlaylistManager extends IntentService {

    /**
     * Prefix of every action string. getActionPrefix exposes it so receivers can build filters.
     */
    final private static String ACTION_PREFIX               =  "com.melsano.wannaone.Audio377215.PlaylistManager.";

    final private static String SHARED_PREFS_NAME          =  "com.melsano.wannaone.Audio377215.PlaylistManager";
    final private static String SHARED_PREFS_STATUS_KEY    =  "STATUS";
    
    /**
     * The error action is ACTION_PREFIX plus "broadcast.ERROR", so it also starts with this
     * prefix.
     */
    final private static String BROADCAST_ACTION_PREFIX =  ACTION_PREFIX + "broadcast.";
    
    /** String containing the filename to use to load or save the internal playlist. */
    private static final String EXTRA_FILENAME          =  "com.melsano.wannaone.PlaylistManager.extra.FILENAME";
    /** The id of an internal string array resource
     *  used as the base playlist urls to be expanded. */
    private static final String EXTRA_FILES_RES_ID      =  "com.melsano.wannaone.PlaylistManager.extra.FILES_RES_ID";
    /** The id of an internal string array resource
     *  used as the titles of the base playlist urls to be expanded. */
    private static final String EXTRA_TITLES_RES_ID     =  "com.melsano.wannaone.PlaylistManager.extra.TITLES_RES_ID";
    /** The id of an internal string array resource
     *  used as the descriptions of the base playlist urls to be expanded. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.melsano.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The id of an internal string array resource
     *  used as the track types of the base playlist urls to be expanded. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =  "com.melsano.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Used as the maximum age in milliseconds of the internal playlist
     *  file that was saved to disk. */
    private static final String EXTRA_MAX_AGE_MILLIS    = "com.melsano.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Used as a flag whether or not to save the playlist after it has been expanded. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melsano.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** 
     * EXTRA_STATUS is the status of the playlist manager before the broadcast is sent.
     */
    final private static String EXTRA_STATUS = "com.melsano.wannaone.PlaylistManager.extra.STATUS";    
    /**
     * EXTRA_PLAYLIST_ID is the playlist identifier.
     */
    final private static String EXTRA_PLAYLIST_ID = "com.melsano.wannaone.PlaylistManager.extra.PLAYLIST_ID";    

    /** 
     * ACTION_PL_MAN_PLAYLIST_LOADED is the action sent via a broadcast 
     * intent after a playlist file has been loaded by the 
     * PlaylistManager service.
     */
    final private static String ACTION_PL_MAN_PLAYLIST_LOADED =  BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    /** 
     * ACTION_PL_MAN_PLAYLIST_NOT_LOADED is the action sent via a broadcast 
     * intent after the PlaylistManager service decided not to load a playlist.
     */
    final private static String ACTION_PL_MAN_PLAYLIST_NOT_LOADED =  BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    /** 
     * ACTION_PL_MAN_EXPANDED is the action sent via a broadcast 
     * intent after the current playlist has been expanded by the 
     * PlaylistManager service.
     */
    final private static String ACTION_PL_MAN_PLAYLIST_EXPANDED =  BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /** 
     * ACTION_PL_MAN_SAVED is the action sent via a broadcast 
     * intent after a playlist file has been saved by the PlaylistManager service.
     */
    final private static String ACTION_PL_MAN_PLAYLIST_SAVED =  BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Playlist File Manager error broadcast.
     */
    final private static String ACTION_PL_MAN_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /** 
     * ACTION_PL_MAN_LOAD is the action used to call the PlaylistManager
     * service to load a playlist file into memory in the background.
     */
    final private static String ACTION_PL_MAN_LOAD           =  ACTION_PREFIX + "action.LOAD";
    /** 
     * ACTION_PL_MAN_SAVE is the action used to call the PlaylistManager
     * service to save the playlist to an internal file location in the background.
     */
    final private static String ACTION_PL_MAN_SAVE           =  ACTION_PREFIX + "action.SAVE";
    /** 
     * ACTION_PL_MAN_EXPAND is the action used to call the PlaylistManager
     * service to expand a playlist in memory in the background.
     */
    final private static String ACTION_PL_MAN_EXPAND           =  ACTION_PREFIX + "action.EXPAND";
    /**
     * Playlist File Manager cancel action.
     */
    final private static String ACTION_PL_MAN_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /** Value of the current internal playlist. This is either loaded from
     *  the playlist file or the result of the last expansion. */
    static private Playlist CurrentPlaylist = null;

    /** Used to broadcast intents of interest. */
    private LocalBroadcastManager mLocalBroadcastManager;
    
    /** Allows us to save the playlist object in a file
     *  on the device. */
    private volatile Playlist.PlaylistStore PlaylistFile;
    /** Used to expand a base playlist file into the playlist. */
    private volatile Playlist.PlaylistExpander PlaylistExpander;
    
    /**
     * Change this only through setStatus. That method mirrors it into shared preferences, where
     * readStatus lets other components see it.
     */
    private volatile PlaylistStatus Status = PlaylistStatus.UNKNOWN;
    /**
     * Flag set by a cancel action.
     */
    private volatile boolean Cancelled;
    
    /**
     * A constructor is required, and must call the super 
     * {@link android.app.IntentService#IntentService(String)}
     * with a name for the worker thread.
     */
    public Audio377215_PlaylistManager( ) {
        // IntentService handles intents one at a time on this worker thread, so load, expand and
        // save never overlap within one instance.
        super("Audio377215_PlaylistManager");
    }

    /**
     * Replaces the static playlist that the expand and save actions read.
     */
    static void setCurrentPlaylist( final Playlist c ) {
    	CurrentPlaylist = c;
    }
    
    static Playlist getCurrentPlaylist( ) {
    	return( CurrentPlaylist );
    }
    
	/**
	 * Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
    public void onCreate( ) {
	   	super.onCreate();
    	mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed. 
	 * Running loads and expansions are cancelled before calling super.onDestroy().
	 */
	@Override
    public void onDestroy( ) {
		// Clean up connections to prevent them holding up the device.
    	if( (Status != PlaylistStatus.SAVING) && (PlaylistFile != null) && ( PlaylistFile.isRunning() || PlaylistFile.isPending() ) ) {
    		// A save in progress is left to finish; only other store actions are cancelled.
    		PlaylistFile.cancelAction = Playlist.PlaylistStore.CancelAction.CANCEL;
    	}
    	if( PlaylistExpander != null && (PlaylistExpander.isRunning() || PlaylistExpander.isPending()) ) {
    		PlaylistExpander.cancel();
    	}
	   	super.onDestroy();
    }

	/**
	 * This runs on the main thread, so a cancel takes effect while onHandleIntent is still busy
	 * with an earlier intent. The cancel intent is still queued and does nothing when it reaches
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
	    // Check to see if this a cancel intent.
	    if( intent != null ) {
	    	final String action = intent.getAction();
	        if( ACTION_PL_MAN_CANCEL.equals( action ) ) {
	            // Only ever set to true, so once cancelled this instance treats every later load
	            // or expand as cancelled.
	            Cancelled = true;
	    		if(PlaylistFile != null) {
	    			PlaylistFile.cancelAction = Playlist.PlaylistStore.CancelAction.CANCEL;
	    		}
	    		if(PlaylistExpander != null) {
	    			PlaylistExpander.cancel();
	    		}
	    	    // Stopping the service leads to onDestroy, which also cancels any running
	    	    // expansion.
	    	    stopSelf();
	        }
	    }
		
		// Pass on the rest of the processing to onHandleIntent(...).
	    return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent( final Intent intent ) {
    	if( intent != null ) {
	        final String action = intent.getAction( );
	        if( ACTION_PL_MAN_LOAD.equals( action ) ) {
             	Playlist   playlist   = null;
             	this.setStatus( PlaylistStatus.LOADING );
                
	        	final String filename   = intent.getStringExtra( EXTRA_FILENAME );
	            // A missing extra means 24 hours (86,400,000 ms). A value of 0 or less disables
	            // the age check, as createLoadIntent does.
	            final long   maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLIS, 86400000 ); // 24 hours

	            // A null or empty filename is reported as ERROR_LOADING without touching the file.
	            if( (filename == null) || ("".equals(filename) ) ) {
	             	this.setStatus( PlaylistStatus.ERROR_LOADING );
	             	this.broadcastError( filename, null );
	             }
	             else {
	
	            	 // Load the playlist from the file.
	            	 playlist = this.loadPlaylist( filename, maxAge );
	            	
	             	// The PlaylistManager service has been cancelled if this 
	            	 // flag was set at any time during loading.
	             	if( Cancelled ||
	             		(PlaylistFile!=null && PlaylistFile.isCancelled()) || 
	             		(PlaylistExpander!=null && PlaylistExpander.isCancelled()) ) {
                 		// We have to broadcast something so the ui will exit after a back button keypress.
	            		this.setStatus( PlaylistStatus.CANCELLED_LOADING );
	             		// Status is CANCELLED_LOADING even when the file was read successfully.
	             		this.broadcastError( filename, null );
	             	} else {
		            	 if( playlist != null ) {
		            		 // Broadcast that the playlist is loaded and update the
		            		 // current playlist so it can be picked up by the activities.
		            		 if( playlist != null ) {
		                    	 final Intent broadcastIntent = new Intent();
		                         broadcastIntent.setAction( ACTION_PL_MAN_PLAYLIST_LOADED );
		                         broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		                         
		                         // Set before the broadcast so receivers already find the new
		                         // playlist.
		                         CurrentPlaylist = playlist;
		                         broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		                         broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		                    	 mLocalBroadcastManager.sendBroadcast(broadcastIntent);
		                    }
		            	 } else {
                    		 // The status tells receivers why nothing was loaded. It is STALE or
                    		 // NOT_FOUND, or ERROR_LOADING after an IO error or when the store
                    		 // reported a failure without an exception.
                    		 final Intent broadcastIntent = new Intent();
                    		 broadcastIntent.setAction( ACTION_PL_MAN_PLAYLIST_NOT_LOADED );
                    		 broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    		 broadcastIntent.putExtra( EXTRA_STATUS, this.Status.name() );
		                     broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    		 this.mLocalBroadcastManager.sendBroadcast(broadcastIntent);
		            	 }
	             	}
	             }
            } else if( ACTION_PL_MAN_EXPAND.equals( action ) ) {
             	Playlist   expandedPlaylist   = null;
             	this.setStatus( PlaylistStatus.EXPANDING );
             	// Taken once into a local so the whole expansion works on one playlist even if the
             	// static field is replaced meanwhile.
             	final Playlist currentPlaylist = CurrentPlaylist;
             	if( currentPlaylist == null ) {
             		this.setStatus( PlaylistStatus.ERROR_EXPANDING );
             		this.broadcastError( null, null );
             		return;
             	}
             	final String playlistId = currentPlaylist.id;
                
             	// All four ids must name string-array resources. A missing extra gives 0, which is
             	// not a valid resource id.
             	final int baseFilesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
             	final int baseTitlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
             	final int baseDescriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
             	final int trackTypesResId   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
	            final String filename   = intent.getStringExtra( EXTRA_FILENAME );
                // A null filename passes this check; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ));

	            // The PlaylistManager service is probably already cancelled if this 
            	// flag was set.
                 if( Cancelled ) {
            		// We have to broadcast something so the ui will exit after a back button keypress.
            		this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                	// Nothing is expanded or saved once cancelled.
                	this.broadcastError( null, currentPlaylist.id );
                	return;
                }
                else {
        
                    // --- Base playlist file to expand --- 
                    if( (currentPlaylist != null) ) {
                		
                    	final Resources resources = this.getResources( );
                    	if( resources != null ) {
	     
		                	// Stored in the field so a cancel intent or onDestroy can reach the
		                	// running expansion.
		                	this.PlaylistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.version);
		                	if( this.PlaylistExpander != null ) {
		                		
		                    	final String[] baseFiles = resources.getStringArray( baseFilesResId );
		                    	final String[] baseTitles = resources.getStringArray( baseTitlesResId );
		                    	final String[] baseDescriptions = resources.getStringArray( baseDescriptionsResId );
		                    	final String[] baseTrackTypes = resources.getStringArray( trackTypesResId );
		        	           	// Copy some settings into the thread.
		                    	this.PlaylistExpander.connectTimeout = currentPlaylist.connectTimeout;
		                    	this.PlaylistExpander.userAgent = currentPlaylist.userAgent;
		                    	this.PlaylistExpander.readTimeout = currentPlaylist.readTimeout;
		                    	this.PlaylistExpander.maxRedirects = currentPlaylist.maxRedirects;
		
		                    	
		                    	// A null result is reported below as ERROR_EXPANDING.
		                    	expandedPlaylist = this.PlaylistExpander.expand( baseFiles, baseTitles, baseDescriptions, baseTrackTypes ).getResult(); 
		                	}
	                    }
                    }
                 }
             	// The PlaylistManager service has been cancelled if the
                // expander was cancelled at any time during expanding.
            	if( PlaylistExpander!=null && PlaylistExpander.isCancelled() ) {
            		// We have to broadcast something so the ui will exit after a back button keypress.
                    this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                	this.broadcastError( null, playlistId );
                }
             	else {

	            	 if( expandedPlaylist != null ) {
	                	this.setStatus( PlaylistStatus.EXPANDED );
            			// Called with the playlist that was expanded, before CurrentPlaylist is
            			// replaced by the result.
            			AudioService.onPlaylistExpanded( currentPlaylist );                		
	                	if( expandedPlaylist != null ) {
	                		final Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction( ACTION_PL_MAN_PLAYLIST_EXPANDED );
			                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			                
			                CurrentPlaylist = expandedPlaylist;
			                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
			            	mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	                	}
	                	
	                	// Runs on the same worker thread after the expanded broadcast. Status
	                	// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
	                	if( saveAfterExpanding ) { this.savePlaylist( expandedPlaylist, filename ); } 
	                 }
	                 else {
	                	 this.setStatus( PlaylistStatus.ERROR_EXPANDING );
	                	 this.broadcastError( null, playlistId );
	            	 }

             	}
             }
	       	 else if( ACTION_PL_MAN_SAVE.equals( action ) ) {
	       		 this.setStatus( PlaylistStatus.SAVING );
	       		 // Saves whatever CurrentPlaylist holds when this intent is handled; a null
	       		 // playlist gives ERROR_SAVING.
	       		 this.savePlaylist( CurrentPlaylist , intent.getStringExtra( EXTRA_FILENAME ) );
	         } else if( ACTION_PL_MAN_CANCEL.equals( action ) ) {
	        	 // Nothing to do here, cancel actions are handled in onStartCommand(...).
	         }
        }
	}

	/** Loads the playlist from the given file. Returns null if the file is
	 *  missing, stale or could not be used. This method should be run in a
	 *  background thread. */
	private Playlist loadPlaylist( final String filename, final long expiryMillis ) {
		Playlist result = null;
		// the playlist file load can throw exceptions, so they are dealt with here.
		this.PlaylistFile = new Playlist.PlaylistStore( );
		if( this.PlaylistFile != null ) {
			try {
				// The time is taken before reading, so the read itself does not add to the age.
				final long currentTimeMillis = System.currentTimeMillis();
	
				this.PlaylistFile.read( this, filename );
				
				if( this.PlaylistFile.isCancelled() || this.PlaylistFile.isFailed() ) {
					result = null;
					if( !this.PlaylistFile.isCancelled() ) {
						this.setStatus( PlaylistStatus.ERROR_LOADING );
					}
				} else {
					// Work out the age of the playlist file.
					long ageMillis =  currentTimeMillis - this.PlaylistFile.savedTimeMillis;
					// A negative age, from a save time in the future, counts as stale. Example: an
					// expiry of 86,400,000 and a save 25 hours ago give an age of 90,000,000,
					// which is STALE.
					if( (expiryMillis > 0) && ( (ageMillis < 0) || (ageMillis > expiryMillis )) ) {
						result = null;
		            	this.setStatus( PlaylistStatus.STALE );
					}
					else {
						// Pluck the pojo out of the playlist store. 
						result = PlaylistFile.toPlaylist( this );
		            	this.setStatus( PlaylistStatus.FRESH );
		            	// Notified before the caller sets CurrentPlaylist and broadcasts.
		            	AudioService.onPlaylistLoaded( result );
					}
				}
			}
			catch (final FileNotFoundException e) { 
				// A missing file is NOT_FOUND and other IO errors are ERROR_LOADING. Both return
				// null, so the caller sends the not-loaded broadcast.
				result = null;
            	this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (final IOException e) { 
				e.printStackTrace( ); 
				result = null; 
            	this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return( result );
	}

	private void savePlaylist( final Playlist playlist, final String filename ) {
		// Sets its own SAVING status, so callers need not set it first.
		if( (playlist == null) || (filename == null) || ("".equals(filename) ) ) {
			// Do nothing no filename or playlist to work on.
        	this.setStatus( PlaylistStatus.ERROR_SAVING );
         	this.broadcastError( filename, null );
		} else {
        	this.setStatus( PlaylistStatus.SAVING );		
			// Copy the playlist state into a local playlist store so
			// There's no threading issues when accessing it to save.
			this.PlaylistFile = new Playlist.PlaylistStore( playlist );
			if( this.PlaylistFile != null ) {
				try {
		     		this.PlaylistFile.write( this, filename );
		        	// Set before the broadcast so receivers calling readStatus already see SAVED.
		        	this.setStatus( PlaylistStatus.SAVED );		
	            	// Now that saving is done broadcast it.
	            	final Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction( ACTION_PL_MAN_PLAYLIST_SAVED );
	            	broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
	                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
	            	this.mLocalBroadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (final IOException e) {
					e.printStackTrace( );
		        	this.setStatus( PlaylistStatus.ERROR_SAVING );
		         	this.broadcastError( filename, null );
            	}
			}
		}
	}

	private void setStatus( final PlaylistStatus status ) {
		this.Status = status;
        final SharedPreferences preferences = this.getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
        if( preferences != null ) {
        	final SharedPreferences.Editor editor = preferences.edit();
        	if( editor != null ) {
           		editor.putString( SHARED_PREFS_STATUS_KEY, status.name() );
            	// commit() writes synchronously on the calling thread, so the status is stored
            	// once setStatus returns.
            	editor.commit( );
        	}
        }
	}
	
	/**
	 * Read the previously saved value and returns it as a PlaylistStatus enumeration.
	 */
	static PlaylistStatus readStatus( final ContextWrapper context ) {
		// UNKNOWN when no status has been stored yet. setStatus stores the enum name, which
		// valueOf turns back into the constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String statusString = null;
        final SharedPreferences preferences = context.getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
        if( preferences != null ) {
        	if( preferences.contains( SHARED_PREFS_STATUS_KEY ) ) {
        		statusString = preferences.getString( SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
        		result = PlaylistStatus.valueOf( statusString );
        	}
        }
        return( result );
	}
	
	static boolean isExpanding( final ContextWrapper context ) {
		return( Audio377215_PlaylistManager.readStatus( context ) == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = Audio377215_PlaylistManager.readStatus( context );
		return( (status ==  PlaylistStatus.LOADING) || (status ==  PlaylistStatus.EXPANDING) ) ;
	}
	
	static boolean isSavingOrExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = Audio377215_PlaylistManager.readStatus( context );
		return( (status ==  PlaylistStatus.SAVING) || (status ==  PlaylistStatus.EXPANDING) ) ;
	}
	
	static Intent createLoadIntent( final Context context, final String filename ) {
    	// An explicit intent naming this service class.
    	Intent result = new Intent( ACTION_PL_MAN_LOAD, null, context, Audio377215_PlaylistManager.class );
    	// filename of the expanded persisted playlist.
    	result.putExtra( EXTRA_FILENAME, filename );
    	// No maximum age.
    	result.putExtra( EXTRA_MAX_AGE_MILLIS, 0L );
    	return( result );
	}
	
    /**
     * Broadcast an error intent.
     */
    private void broadcastError( final String filename, final String playlistId ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( ACTION_PL_MAN_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        
        // The status lets receivers tell the ERROR_ states from the CANCELLED_ states. Filename
        // and playlist id are added only when non-null.
        broadcastIntent.putExtra( EXTRA_STATUS, this.Status.name() );
        if( filename != null ) {
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if( playlistId != null ) {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
    	mLocalBroadcastManager.sendBroadcast(broadcastIntent);
   }

    /**
     * @return the Action Prefix constant used by this service.
     */
    public static String getActionPrefix(  ) {
    	return( ACTION_PREFIX );
    };
}
