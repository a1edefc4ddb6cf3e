/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from string-array resources, and saves a playlist to a file.
 * Each job records a PlaylistStatus in SharedPreferences through setStatus, so the static is*
 * helpers can read progress from anywhere that has a Context. Results go out as local broadcasts,
 * and AudioService is notified as well. A loaded or expanded playlist is kept in the static
 * currentPlaylist, and the expand and save actions work on that field. Cancel requests arrive
 * through onStartCommand on the main thread and set volatile flags that the worker checks.
 */
package lanlabex.genesis.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio330968_PlaylistManager extends IntentService {

	/**
	 * Broadcast and action names share the prefix from getActionPrefix; the extra keys below use a
	 * different prefix without the Audio330968 segment, so getActionPrefix does not cover them.
	 */
	private static final String BROADCAST_ERROR =
		"lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"lanlabex.genesis.app.Audio330968.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_CANCEL =
		"lanlabex.genesis.app.Audio330968.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
		"lanlabex.genesis.app.Audio330968.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD =
		"lanlabex.genesis.app.Audio330968.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
		"lanlabex.genesis.app.Audio330968.PlaylistManager.action.SAVE";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME =
		"lanlabex.genesis.app.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		"lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"lanlabex.genesis.app.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"lanlabex.genesis.app.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID =
		"lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The status lives in this private preferences file under the key STATUS, stored as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME =
		"lanlabex.genesis.app.Audio330968.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; a LOAD intent gets this only when it carries no max-age
	 * extra.
	 */
	private static final int DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;  // 24 hours

	/**
	 * Static, so a later service instance can still expand or save the playlist an earlier
	 * instance loaded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are written on the worker thread and read or changed from the main thread in
	 * onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
    public Audio330968_PlaylistManager() {
        super("Audio330968_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is accepted however old its file is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			ACTION_LOAD, null, context, Audio330968_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Cuts at the last "broadcast", giving
	 * "lanlabex.genesis.app.Audio330968.PlaylistManager.", the prefix of every broadcast and
	 * action name.
	 */
	public static String getActionPrefix() {
		return BROADCAST_ERROR.substring(0,
			BROADCAST_ERROR.lastIndexOf("broadcast"));
	}

	/**
	 * Returns a playlist only when the loader neither cancelled nor failed and the data passed the
	 * age check; every other path returns null, leaving the outcome in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On cancel this returns null without changing status; a failure is ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// For example, a load started at 10,000,000 on a file saved at 9,000,000 gives
					// an age of 1,000,000, within the 86,400,000 default, so the playlist is
					// FRESH; a negative age, meaning the saved time is later than the start,
					// counts as STALE.
					long loadAge = loadStartTime - playlistStore.savedTimeMillis;
					if (maxAgeMillis > 0 &&
						(loadAge < 0 || loadAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name must match a PlaylistStatus
	 * constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The broadcast carries whatever status the caller set just before, so receivers tell the
	 * kinds of failure apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws an
	 * IOException, it ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps the success path from falling through to the error
					// status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the persisted status, not this instance's field, so it works without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
    	super.onCreate();
    	// Every broadcast in this class goes through this manager, so it must be set before any
    	// intent is handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Loader cancellation is skipped while status is SAVING, so an ongoing save is allowed to
     * finish.
     */
    @Override
    public void onDestroy() {
    	// Make a best-effort attempt to cancel any running subtasks
    	if (status != PlaylistStatus.SAVING && playlistStore != null &&
    		(playlistStore.isLoading() || playlistStore.isSaving())) {
    		playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty name still moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist =
						loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result; the expander test also covers an expander
					// left from an earlier EXPAND in this instance.
					if (cancelled || playlistStore != null &&
						playlistStore.isCancelled() || this.expander != null &&
						this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is updated before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist set, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the shared current playlist rather than anything in the intent;
				// with none loaded it fails at once.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes the empty-string test; savePlaylist then rejects
					// it and reports ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// The cancelled flag is only ever set to true, so once a CANCEL arrives every
					// later EXPAND in this service instance ends here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander keeps the original id and title; description,
							// folder, file extension and settings are copied from the current
							// playlist below.
							expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);

							if (expander != null) {
								String[] filenames =
									resources.getStringArray(filesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								
								// Initialize the expander with the contents of
								// the current playlist.
								expander.description = playlist.description;
								expander.folder = playlist.folder;
								expander.fileExtension = playlist.fileExtension;
								expander.settings = playlist.settings;
								// The four arrays are passed in resource order; the expander is
								// handed them together and builds the new playlist.
								expandedPlaylist = expander.expand(
									filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrived during expand is reported as CANCELLED_EXPANDING even
					// though expandedPlaylist may already be built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {

						setStatus(PlaylistStatus.EXPANDED);
						// As with loading, AudioService is told before the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save the expanded list if requested
						if (save) {
							// Saving happens only after EXPANDED is recorded and broadcast, so a
							// save failure changes status to ERROR_SAVING after receivers have
							// already heard of the expansion.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; both writes happen before the filename is
				// checked.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// IntentService queues intents on one worker thread, so a CANCEL handled in onHandleIntent
    	// would wait behind the job it means to stop; handling it here sets the flags at once.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// Try to cancel any running subtasks
    		cancelled = true;
    		if (playlistStore != null) {
    			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
	    	if (expander != null) {
    			expander.cancel();
   	    	}
    		stopSelf();
    	}
    	// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
