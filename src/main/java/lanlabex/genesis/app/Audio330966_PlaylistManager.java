/*
 * Runs playlist load, expand and save jobs on the single worker thread of an IntentService and
 * reports each outcome through local broadcasts. A load reads a playlist file, rejects it when it
 * is older than a maximum age, and keeps the result in the static currentPlaylist. An expand
 * rebuilds that playlist from four string-array resources and may then save it, while a save
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences, where the static query methods read it. Cancel requests are
 * caught in onStartCommand on the main thread so they can reach a job that is already running.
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

public class Audio330966_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives a single service instance. Successful loads and expansions set it, as
	 * does setCurrentPlaylist, and later expand and save intents read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	

	/**
	 * Action to load current playlist
	 */
	private static final String ACTION_LOAD = "lanlabex.genesis.app.Audio330966.PlaylistManager.action.LOAD";

	/**
	 * Action to expand loaded playlist
	 */
	private static final String ACTION_EXPAND = "lanlabex.genesis.app.Audio330966.PlaylistManager.action.EXPAND";
	
	/**
	 * Action to save current playlist to a file
	 */
	private static final String ACTION_SAVE = "lanlabex.genesis.app.Audio330966.PlaylistManager.action.SAVE";
	
	/**
	 * Action to cancel current playlist load / save
	 */
	private static final String ACTION_CANCEL = "lanlabex.genesis.app.Audio330966.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast indicating playlist has loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "lanlabex.genesis.app.Audio330966.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast indicating playlist has not loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "lanlabex.genesis.app.Audio330966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast indicating playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "lanlabex.genesis.app.Audio330966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast indicating playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "lanlabex.genesis.app.Audio330966.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast indicating that loading, expanding or saving failed or was cancelled.
	 */
	private static final String BROADCAST_ERROR = "lanlabex.genesis.app.Audio330966.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extras
	 */
	private static final String EXTRA_STATUS = "lanlabex.genesis.app.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "lanlabex.genesis.app.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "lanlabex.genesis.app.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared preferences file name
	 */
	private static final String PREFS_NAME = "lanlabex.genesis.app.Audio330966.PlaylistManager";

	/**
	 * Shared preference keys
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * 24 * 3600 * 1000 is 86,400,000, small enough for int arithmetic before widening to long. It
	 * applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 1 day

	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes this intent start this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio330966_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

	public Audio330966_PlaylistManager() {
		super("Audio330966_PlaylistManager");
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every result path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A loader that is busy saving is left alone while the status is SAVING. Loads, and
		// expansions that are running or pending, are cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			final String action = intent.getAction();

			// IntentService queues intents and handles them one at a time, so a cancel waiting in
			// the queue would run only after the job it targets. Handling it here sets the flag
			// and cancels the current loader and expander at once. The intent is still passed on,
			// and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();			
			}
		}
		return super.onStartCommand(intent, flags, startid);
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// cancelled is never reset within a service instance, and an expander left
					// cancelled by an earlier expand also counts, so either makes this load report
					// CANCELLED_LOADING. A failed loader also lands here, and its status is
					// replaced by CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.hasFailed())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							currentPlaylist = playlist;
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// loadPlaylist has already set the status (STALE, NOT_FOUND,
						// ERROR_LOADING, or CANCELLED_LOADING), and it is sent in EXTRA_STATUS.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = null;
					int filesResId = 0;
					String[] files = null;
					int titlesResId = 0;
					String[] titles = null;
					int descriptionsResId = 0;
					String[] descriptions = null;
					int trackTypesResId = 0;
					String[] trackTypes = null;
					String filename = null;
					boolean saveAfterExpanding = false;
					Resources resources;
					
					// All four arrays are read before expand runs, so each of these id extras must
					// name a string-array resource; a missing extra defaults to 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still reads the save flag, and savePlaylist then rejects it
					// and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					playlistId = playlist.id;

					if (!cancelled) {
						if (playlist != null) {
							resources = getResources();
							if (resources != null) {
								// The expander copies folder, extension, description and settings
								// from the loaded playlist. It stays in the field so a cancel or
								// onDestroy can stop it during expansion.
								this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (this.playlistExpander != null) {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander expander = this.playlistExpander;
									expander.folder = playlist.folder;
									expander.fileExtension = playlist.fileExtension;
									expander.description = playlist.description;
									expander.settings = playlist.settings;
									playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					} else {
						// A cancel that arrived before expansion started ends here, with no call
						// to AudioService.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
						return;
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which replaces currentPlaylist
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving runs synchronously on this worker thread after EXPANDED has been
						// set and broadcast. It moves the status on to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses whatever playlist the last load or expand left. A null playlist or filename
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	
	
	private void setStatus(PlaylistStatus status) {
		SharedPreferences.Editor ed;
		
		// The field feeds broadcastError, and the preference copy serves the static query methods.
		// commit finishes writing before it returns, on the worker thread.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS_KEY,  status.name());
				ed.commit();
			}
		}

	}

	/**
	 * Returns null when the loader fails or is cancelled, the playlist is stale, or an exception is
	 * thrown. Each of these sets its status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		PlaylistStatus status = null;
		
		// Kept in the field so onStartCommand and onDestroy can mark it CANCELLED while load runs.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before load, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();

				this.playlistLoader.load(this, filename);

				if (this.playlistLoader.hasFailed() || this.playlistLoader.isCancelled()) {
					setStatus(this.playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
					return null;
				}

				// Example: with the default 86,400,000 ms and a file saved 25 hours earlier, the
				// age is 90,000,000 and the playlist is STALE. A saved time in the future gives a
				// negative age and is also stale, and a maxAgeMillis of 0 skips the check.
				long age = now - this.playlistLoader.savedTimeMillis;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = this.playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to yield NOT_FOUND rather than ERROR_LOADING. The local status only carries an
				// exception outcome to the setStatus call below.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field's loader, so onDestroy sees this saving loader and, while the
			// status is SAVING, leaves it running.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or an IOException, because success returns early above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast;
		
		broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller sets the status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix; the EXTRA_ keys use a different
	 * one.
	 */
	public static String getActionPrefix() {
		return "lanlabex.genesis.app.Audio330966.PlaylistManager.";
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// Only setStatus writes this key, always with an enum name, so valueOf finds a
			// constant. With no key stored the result is UNKNOWN.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Like the checks below, this reads the persisted status, so it works from any component with
	 * a context even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
        		|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
        		|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
