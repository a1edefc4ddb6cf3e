/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request
 * intent at a time through onHandleIntent. Each step records a PlaylistStatus both in a field and
 * in private shared preferences, so the static helpers can read progress from any context. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come before them. CANCEL is caught in onStartCommand on the main thread,
 * which sets a flag and cancels the active loader or expander that the worker checks after each
 * phase.
 */
package lanlabex.genesis.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand and save playlists
 *
 */
public class Audio332428_PlaylistManager extends IntentService {
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * nothing in this class resets it, so once set, every later LOAD or EXPAND in this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it so getStatus works without a
	 * service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Replaced on each load or save and kept so onStartCommand and onDestroy can cancel the one in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives a single service instance; LOAD and EXPAND write it, EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;

	public Audio332428_PlaylistManager() {
		super("Audio332428_PlaylistManager");
	}

	/**
	 * A max age of 0L turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra gets one day from onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		final Intent intent = new Intent("lanlabex.genesis.app.Audio332428.PlaylistManager.action.LOAD", null,
				context, Audio332428_PlaylistManager.class);
        /* extras to include:
		 * FILENAME
		 * MAX_AGE_MILLISECS
		 */
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}

	/**
	 * Shared by the action and broadcast names here; the extra keys use a shorter prefix without
	 * Audio332428, so they do not start with it.
	 */
	public static String getActionPrefix() {
        return "lanlabex.genesis.app.Audio332428.PlaylistManager.";
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IO error. A cancelled store
	 * leaves the status at LOADING for the caller; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
	    playlistStore = new Playlist.PlaylistLoader();
	    if (playlistStore != null) {
	    	try {
				// Read before load, so the age is measured against when the request began rather
				// than when reading finished.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
	    		if (playlistStore.hasFailed())
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		if (playlistStore.isCancelled() || playlistStore.hasFailed())
	    			return null;
	    		long ageMillis = now - playlistStore.savedTimeMillis;
	    		// Example: with a one-day limit of 86,400,000 ms, a file saved two days ago gives
	    		// 172,800,000, which is over the limit, so STALE is set and null returned; a
	    		// negative age from a saved time in the future is stale too.
	    		if (maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
	    			setStatus(PlaylistStatus.STALE);
				}
	    		else {
	    			// AudioService is told about the playlist here, before onHandleIntent sends
	    			// the PLAYLIST_LOADED broadcast.
	    			playlist = playlistStore.toPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
    			// A missing file returns null with NOT_FOUND, which onHandleIntent passes on in
    			// the PLAYLIST_NOT_LOADED broadcast.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
		return playlist;
	}

	/**
	 * @return current status according to shared preferences
	 * @param cw an object that gives access to shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// UNKNOWN is returned when no status has been stored yet; the preferences name and key
		// must match those used by setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = cw.getSharedPreferences(
				"lanlabex.genesis.app.Audio332428.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			String name = "STATUS";
			if (sharedPref.contains(name)) {
				status = PlaylistStatus.valueOf(sharedPref.getString(name,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Sends the current status field's name, so callers must call setStatus first; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("lanlabex.genesis.app.Audio332428.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.STATUS",
				status.name());
        if (filename != null) {
        	broadcastIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME",
        			filename);
		}
        if (playlistId != null) {
        	broadcastIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.PLAYLIST_ID",
        			playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio332428_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
	    // A null playlist covers SAVE arriving before any playlist was loaded or set.
	    if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    	return;
	    }
		setStatus(PlaylistStatus.SAVING);
	    // Replacing playlistStore lets a CANCEL reach the save; onDestroy skips cancelling it
	    // while the status is SAVING.
	    playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
		try {
	    	playlistStore.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("lanlabex.genesis.app.Audio332428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME",
					filename);
			broadcaster.sendBroadcast(broadcastIntent);
	    } catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist status change
		final SharedPreferences sharedPref = getSharedPreferences(
				"lanlabex.genesis.app.Audio332428.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				String name = "STATUS";
				editor.putString(name, status.name());
				// commit writes synchronously, so static readers see the new status as soon as
				// this returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, which may come from an earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result path broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("lanlabex.genesis.app.Audio332428.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						"lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
		        		DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
	    		if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel from the flag, the loader or the expander turns the result into
				// CANCELLED_LOADING even when load returned a playlist.
				if (cancelled || (playlistStore != null &&
						playlistStore.isCancelled()) || (playlistExpander != null &&
								playlistExpander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("lanlabex.genesis.app.Audio332428.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Updated before the broadcast so receivers calling getCurrentPlaylist get
						// the new playlist.
						Audio332428_PlaylistManager.currentPlaylist = playlist;
			            broadcastIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME",
				        		filename);
			            broadcastIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.PLAYLIST_ID",
				        		playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached without a cancel when the status is STALE, NOT_FOUND or
					// ERROR_LOADING; the STATUS extra tells receivers which.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("lanlabex.genesis.app.Audio332428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.STATUS",
		        			status.name());
			        broadcastIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME",
		        			filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if ("lanlabex.genesis.app.Audio332428.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on currentPlaylist, so without a prior LOAD or setCurrentPlaylist
				// it ends with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist, expandedPlaylist = null;
	    		if (playlist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
				String playlistId = playlist.id;
	            // All four ids must name string array resources; each is passed straight to
	            // getStringArray.
	            int filesResId = intent.getIntExtra(
	            		"lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID", 0);
	            int titlesResId = intent.getIntExtra(
	            		"lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID", 0);
	            int descriptionsResId = intent.getIntExtra(
	            		"lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            int trackTypesResId = intent.getIntExtra(
	            		"lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME");
				// Example: an empty filename gives false whatever the extra says; a null filename
				// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) ?
						intent.getBooleanExtra("lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
							false;
				if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
		            if (resources != null) {
		        		// Only id and title go through the constructor, so folder, description,
		        		// settings and file extension are copied below to carry over into the
		        		// expanded playlist.
		        		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		        		if (playlistExpander != null) {
		        			String[] files = resources.getStringArray(filesResId);
		        			String[] titles = resources.getStringArray(titlesResId);
		        			String[] descriptions = resources.getStringArray(descriptionsResId);
		        			String[] trackTypes = resources.getStringArray(trackTypesResId);
		        			playlistExpander.folder = playlist.folder;
		        			playlistExpander.description = playlist.description;
		        			playlistExpander.settings = playlist.settings;
		        			playlistExpander.fileExtension = playlist.fileExtension;
		        			expandedPlaylist = playlistExpander.
		        					expand(files, titles, descriptions, trackTypes).build();
		        		}
		            }
				}
				// A cancel during expand wins over any result expand returned.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
			        return;
				}
				if (expandedPlaylist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("lanlabex.genesis.app.Audio332428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced so that a later SAVE writes the expanded playlist.
						Audio332428_PlaylistManager.currentPlaylist = expandedPlaylist;
			            broadcastIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.PLAYLIST_ID",
			            		expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, moving the status on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("lanlabex.genesis.app.Audio332428.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this moment, loaded or expanded.
				savePlaylist(currentPlaylist, filename);
			} else if ("lanlabex.genesis.app.Audio332428.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread before the intent is queued, so CANCEL reaches work already
		// running on the worker; in onHandleIntent it would wait behind that work.
		if (intent != null && "lanlabex.genesis.app.Audio332428.PlaylistManager.action.CANCEL".
				equals(intent.getAction())) {
			cancelled = true;
			// Cancel loading and expanding too
    		if (playlistStore != null)
    			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
    		if (playlistExpander != null)
    			playlistExpander.cancel();
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone while the status is SAVING, so a save in progress
		// is not cut off; loading is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// An expander that is running or pending is cancelled so it stops when the service goes
		// away.
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
}
