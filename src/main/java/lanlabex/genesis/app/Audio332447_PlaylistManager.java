package lanlabex.genesis.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background
 * and reports the results with local broadcasts.
 */
public class Audio332447_PlaylistManager extends IntentService {
	// Actions this IntentService handles
	public static final String ACTION_EXPAND = "lanlabex.genesis.app.Audio332447.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "lanlabex.genesis.app.Audio332447.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "lanlabex.genesis.app.Audio332447.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "lanlabex.genesis.app.Audio332447.PlaylistManager.action.CANCEL";
	/**
	 * The status is kept in shared preferences so the static helpers below can read it without a
	 * reference to the running service.
	 */
	private static final String SHARED_PREFS = "lanlabex.genesis.app.Audio332447.PlaylistManager";
	/**
	 * The value is stored as a PlaylistStatus name, because readStatus turns it back with valueOf.
	 */
	private static final String SHARED_PREFS_STATUS = "STATUS";

	// An ACTION_EXPAND Intent should provide extras for FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID
	public static final String EXTRA_FILENAME = "lanlabex.genesis.app.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "lanlabex.genesis.app.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "lanlabex.genesis.app.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions sent to report results
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "lanlabex.genesis.app.Audio332447.PlaylistManager.broadcast.ERROR";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster; 
	/**
	 * This prefix is shared by all ACTION_ constants, e.g. ACTION_LOAD is the prefix plus
	 * "action.LOAD". The EXTRA_ keys use a different prefix and do not match it.
	 */
	public static String getActionPrefix() {
		return "lanlabex.genesis.app.Audio332447.PlaylistManager.";
	}

	public Audio332447_PlaylistManager() {
		super("Audio332447_PlaylistManager");
	}
	/**
	 * This passes a max age of 0, which loadPlaylist treats as no age limit. An intent without the
	 * extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context,String filename) {
		// Create Intent for playlist loading
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio332447_PlaylistManager.class);
		// Specify the file the playlist is loaded from
		intent.putExtra(EXTRA_FILENAME, filename);
		// Specify no maximum age for the playlist file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	/**
	 * This is only this instance's copy. Other components read the status through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static, so it stays set after this service is destroyed, for as long as the process
     * lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Loads the playlist from the file; returns null if it is stale, missing, cancelled or could not be read.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
        	// The time is taken before reading, so the time spent loading does not count toward
        	// the file's age.
        	long now = System.currentTimeMillis();
			loader.load(this, filename);
            // A failed or cancelled load returns null. A cancel leaves the status unchanged, still
            // LOADING when called from onHandleIntent; a failure sets ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.savedTimeMillis;
                // A negative age means the file time is ahead of now, and it counts as stale. With
                // a one day limit (86,400,000 ms), a file modified 25 hours ago has age 90,000,000
                // and is stale. A limit of 0 or less skips the check.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    status = PlaylistStatus.STALE;
        			setStatus(status);
                    return playlist;
                }
                // The playlist is built only after the age check, so a stale file never reaches
                // AudioService.
                playlist = loader.toPlaylist(this);
                status = PlaylistStatus.FRESH;
        		setStatus(status);
        		// Save the newly loaded current playlist in the AudioService class
        		AudioService.onPlaylistLoaded(playlist);
             } else if (loader.hasFailed()) {
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
             }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, because FileNotFoundException is
            // its subclass.
            status = PlaylistStatus.NOT_FOUND;
    			setStatus(status);
		} catch (IOException e) {
			e.printStackTrace();
    			status = PlaylistStatus.ERROR_LOADING;
    			setStatus(status);
		}
        return playlist;
    }
	/**
	 * Reads the last status saved in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
	       	if (prefs.contains(SHARED_PREFS_STATUS)) {
	    		// valueOf throws IllegalArgumentException if the stored string is not a
	    		// PlaylistStatus name.
	    		status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
		return status;
	}
    /**
     * The broadcast carries the current status, so callers set the status before calling. A null
     * filename or id is left out rather than sent as an extra.
     */
    private void broadcastError(String filename, String playlist_id) {
 		// Broadcast that an error occurred
		Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        		intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
       		intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

		broadcaster.sendBroadcast(intent);
    }
    static void setCurrentPlaylist(Playlist playlist) {
    		currentPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
     * nothing is written.
     */
    private void savePlaylist(Playlist playlist,String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
	        	status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
	    		// Broadcast that an error occurred
	    		broadcastError(filename, null);
	        	return;
        }

		status = PlaylistStatus.SAVING;
		setStatus(status);
        
		// This replaces the shared loader field, so a cancel from onStartCommand reaches the save
		// as well.
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

   		try {
			loader.save(this, filename);
			status = PlaylistStatus.SAVED;
			setStatus(status);
	    		// Broadcast that a playlist was saved
			Intent intent = new Intent();
		    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(intent);
    		} catch (IOException e) {
			e.printStackTrace();
	        	status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
	    		// Broadcast that an error occurred
	    		broadcastError(filename, null);
	    		return;
		}
   	}	
	/**
	 * Keeps the status in memory and in the shared preferences so it can be read while handling intents
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(SHARED_PREFS_STATUS, status.name());
				// commit writes synchronously, so a receiver that calls readStatus after a
				// broadcast sees the status that was set before it.
				edit.commit();
			}
		}
	}

	/**
	 * Make sure we can access the current playlist even while handling intents
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Make sure we can check if we are expanding even while handling intents
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Make sure we can check if we are loading even while handling intents
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Make sure we can check if we are saving even while handling intents
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
    		// Set up the broadcaster
    		super.onCreate();
 	    	// This is the only place broadcaster is assigned, so nothing can broadcast before
 	    	// onCreate.
 	    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
    }
	@Override
    public void onDestroy() {
   		// Cancel any load or expansion in progress
	    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    	}
	       	if (expander != null && (expander.isRunning() || expander.isPending())) {
	       		expander.cancel();
	       	}
    		super.onDestroy();
    }
	/**
	 * Intents are handled one at a time on a worker thread. Each action sets its status first, so
	 * readStatus reports it while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				status = PlaylistStatus.LOADING;
				setStatus(status);
				// Load the playlist file into the current playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day when the extra is absent. A value of 0 disables the age
				// check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A filename is required
		    		if (filename == null || "".equals(filename)) {
		        		status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
		        		return;
		    		}
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    		// If the loading operation was cancelled, return without setting the playlist
		    		// to keep from clobbering any subsequently loaded playlist
		    		if (cancelled || (loader != null && loader.isCancelled()) ||
		    				(expander != null && expander.isCancelled())) {
		    			status = PlaylistStatus.CANCELLED_LOADING;
			    		setStatus(status);
			    		// Broadcast that the load was cancelled
			    		broadcastError(filename, null);
		    			return;
		    		}
				if (playlist != null) {
			    		// Broadcast that a playlist was loaded
		    			if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The playlist becomes current before the broadcast, so receivers that
		    				// call getCurrentPlaylist get the new one.
		    				Audio332447_PlaylistManager.setCurrentPlaylist(playlist);
				    		broadcast.putExtra(EXTRA_FILENAME, filename);
				    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			    			broadcaster.sendBroadcast(broadcast);
		    			}
		    		} else {
		    			Intent broadcast = new Intent();
		    			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
		    			// loader reported a failure.
		    			broadcast.putExtra(EXTRA_STATUS, status.name());
		    			broadcast.putExtra(EXTRA_FILENAME, filename);
		    			broadcaster.sendBroadcast(broadcast);
		    		}
		    		return;
			} else if (ACTION_EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
		    		// Attempt to expand the current playlist with entries from the resource arrays
		    		Playlist playlist = null;
		    		// Expanding needs a current playlist. Without one, the result is
		    		// ERROR_EXPANDING with no playlist id.
		    		Playlist currentPlaylist = Audio332447_PlaylistManager.getCurrentPlaylist();
		    		String id = null;
		    		if (currentPlaylist != null) {
			    		id = currentPlaylist.id;
					// A missing extra leaves the id at 0, which getStringArray cannot resolve, so
					// all four array ids are required.
					final int filesResId = intent.getIntExtra(Audio332447_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio332447_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio332447_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio332447_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		        		final String filename = intent.getStringExtra(Audio332447_PlaylistManager.EXTRA_FILENAME);
		        		// A null filename passes this check. savePlaylist then reports
		        		// ERROR_SAVING.
		        		final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(Audio332447_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// For long running operations, check whether the intent handling was cancelled
					if (cancelled) {
				    		status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						// Broadcast that the expansion was cancelled
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
					    Resources res = getResources();
						if (res != null) {
				    			// Create a PlaylistExpander instance that can expand the current playlist 
				    			// using the resource arrays
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the title, track type, description
								// and folder of the current one.
								expander.title = currentPlaylist.title;
								expander.fileExtension = currentPlaylist.fileExtension;
								expander.description = currentPlaylist.description;
								expander.folder = currentPlaylist.folder;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the expanding operation was cancelled, return without setting the playlist
					// to keep from clobbering any subsequently expanded playlist
					if (expander != null && expander.isCancelled()) {
				    		status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						// Broadcast that the expansion was cancelled
						broadcastError(null, id);
						return;
					}

					if (playlist != null) {
				    		// Broadcast that a playlist was expanded
				    		status = PlaylistStatus.EXPANDED;
						setStatus(status);
				    		AudioService.onPlaylistExpanded(playlist);
		    				if (playlist != null) {
								Intent broadcast = new Intent();
				    				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
				    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    		    	Audio332447_PlaylistManager.setCurrentPlaylist(playlist);
						    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				    				broadcaster.sendBroadcast(broadcast);
		    				}
			    			// Saving happens after the EXPANDED broadcast, so that broadcast is
			    			// sent even if the save then fails.
			    			if (savePlaylist) {
					    	savePlaylist(playlist, filename);
			    			} 
				    } else {
			        status = PlaylistStatus.ERROR_EXPANDING;
				    setStatus(status);
					broadcastError(null, id);
				    }
				} else {
			        status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
					broadcastError(null, null);
				return;
			}
			} else if (ACTION_SAVE.equals(action)) {
				status = PlaylistStatus.SAVING;
				setStatus(status);
				// Save the current playlist to a specified filename
				savePlaylist(Audio332447_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio332447_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
		    		// Flag that the requested operation has been cancelled
		    		cancelled = true;
		    		if (loader != null) {
		    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		    		}
		       	if (expander != null) {
		       		expander.cancel();
		       	}
		    		// onDestroy also cancels the loader and expander when the service stops.
		    		stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
