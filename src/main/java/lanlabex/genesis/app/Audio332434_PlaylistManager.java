/*
 * Loads, expands and saves a Playlist on this IntentService's worker thread in answer to action
 * intents, and reports each outcome as a local broadcast. Progress is kept in a volatile status
 * field and mirrored into SharedPreferences, so the static query helpers can read it from other
 * components. The playlist from a successful load or expansion is kept in a static field that
 * EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. CANCEL is handled in
 * onStartCommand on the calling thread: it sets a flag, cancels the active loader or expander, and
 * stops the service.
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

/**
 * Manages playlist loading, expansion and saving on a separate thread.
 */

public class Audio332434_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread in onDestroy and by broadcasts;
     * setStatus keeps the persisted copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save; onStartCommand and onDestroy read it from the main
     * thread to cancel whatever is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance for as long as the process lives; EXPAND
     * and SAVE take their input from here.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared anywhere here, so once it is true, later LOAD
     * and EXPAND intents handled by this instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    public Audio332434_PlaylistManager() {
        super("Audio332434_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with max age 0, which loadPlaylist treats as "skip the
     * staleness check", unlike the one-day default applied when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio332434_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);// No max age
        return i;
    }

    /**
     * Namespace for the action strings only; the extra keys below use their own literal prefix.
     */
    public static String getPrefix() {
        return "lanlabex.genesis.app.Audio332434.PlaylistManager.";
    }

    /**
     * Request actions come first, then the broadcast actions; the trailing comments list the
     * extras each one carries, and every broadcast is sent with CATEGORY_DEFAULT.
     */
    public static final String
            ACTION_LOAD = getPrefix() + "action.LOAD",/* Extra: FILENAME,
		MAX_AGE_MILLISECS (optional)*/
    ACTION_EXPAND = getPrefix() + "action.EXPAND",/* Extra: FILES_RES_ID,
		TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID,
		FILENAME (optional), SAVE_AFTER_EXPANDING (optional) */
    ACTION_SAVE = getPrefix() + "action.SAVE",/* Extra: FILENAME */
    ACTION_CANCEL = getPrefix() + "action.CANCEL",
            // Broadcasts
    ACTION_BROADCAST_PLAYLIST_LOADED =
    getPrefix() + "broadcast.PLAYLIST_LOADED", /* Extra: FILENAME,
							PLAYLIST_ID */
    ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
    getPrefix() + "broadcast.PLAYLIST_NOT_LOADED", /* Extra: STATUS, FILENAME */
    ACTION_BROADCAST_ERROR =
    getPrefix() + "broadcast.ERROR", /* Extra: STATUS, FILENAME
							(optional) or PLAYLIST_ID (optional) */
    ACTION_BROADCAST_PLAYLIST_EXPANDED =
    getPrefix() + "broadcast.PLAYLIST_EXPANDED", /* Extra: PLAYLIST_ID */
    ACTION_BROADCAST_PLAYLIST_SAVED =
    getPrefix() + "broadcast.PLAYLIST_SAVED"; /* Extra: FILENAME */

    /**
     * Keys shared by request intents and broadcasts; EXTRA_STATUS always carries a PlaylistStatus
     * name.
     */
    public static final String
            EXTRA_FILENAME =
            "lanlabex.genesis.app.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS =
                    "lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID =
                    "lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID =
                    "lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
                    "lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
                    "lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
                    "lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID =
                    "lanlabex.genesis.app.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS =
                    "lanlabex.genesis.app.PlaylistManager.extra.STATUS";

    @Override
    public void onDestroy() {
        // Cancel any active load or expansion when the service is destroyed
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; setStatus stores only enum
     * names, so valueOf gets a valid constant for values this class wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "lanlabex.genesis.app.Audio332434.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                "lanlabex.genesis.app.Audio332434.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns null for a stale, cancelled, failed or missing file; only a fresh load returns a
     * playlist and passes it to AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Create the loader and load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load leaves the playlist null. A cancel leaves the status
                // unchanged; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The time is captured before loading. Example: maxAge 86400000 with a file
                    // saved two days earlier gives age 172800000, which exceeds maxAge, so the
                    // result is STALE and null.
                    long age = now - loader.savedTimeMillis;

                    // A negative age means the saved time is later than now, and that also counts
                    // as stale; maxAge 0 or below skips the check entirely.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * A null or empty file name, a null playlist, or an IOException all end in ERROR_SAVING and
     * one error broadcast; in the invalid-input case SAVING is never set.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = true;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Create the loader and save the playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(i);
                error = false;
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * IntentService runs this on its single worker thread, one intent at a time, so LOAD, EXPAND
     * and SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

                // A missing name is reported at once without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    // Error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Any of the three cancellation signals routes to CANCELLED_LOADING, even when
                    // a playlist was loaded; the expander field keeps the last expander, so a
                    // cancelled earlier expansion also lands here.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Keep it as the current playlist
                                currentPlaylist = playlist;

                                i.putExtra(EXTRA_FILENAME, fileName);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // Report that no playlist was loaded
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING if a cancelled load left it unchanged.
                            i.putExtra(EXTRA_STATUS, status.name());

                            i.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Loading was cancelled: report the error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The current playlist is held in a static field rather
                // than passed in the intent's extras.
                Playlist savedPlaylist = currentPlaylist;
                String playlistId = null;
                int resId;
                Playlist playlist = null;
                // Without a current playlist there is nothing to expand, so the error broadcast at
                // the end carries neither file name nor id.
                if (savedPlaylist != null) {
                    playlistId = savedPlaylist.id;
                    resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resDescId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resTracksId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name still passes the empty-string test, so with the flag true, save
                    // is true and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked only before expansion starts; a cancel that arrives
                    // during expand is caught afterwards through expander.isCancelled().
                    if (cancelled) {
                        // Expansion was cancelled: report the error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;
                    } else {
                        Resources res = (savedPlaylist != null ? getResources() : null);

                        if (savedPlaylist != null && res != null &&
                                (expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title)) != null) {

                            // The four resource arrays are read as parallel lists and handed
                            // together to expand.
                            String[] resFiles = res.getStringArray(resId);
                            String[] titles = res.getStringArray(resTitlesId);
                            String[] descriptions = res.getStringArray(resDescId);
                            String[] trackTypes = res.getStringArray(resTracksId);

                            // The new expander takes over the saved playlist's folder, extension,
                            // description and settings, so only the expanded entries differ.
                            expander.folder = savedPlaylist.folder;

                            // Preserve sort order
                            expander.fileExtension = savedPlaylist.fileExtension;

                            // Preserve media type
                            expander.description = savedPlaylist.description;

                            // Preserve sub-directory setting
                            expander.settings = savedPlaylist.settings;

                            playlist = expander.expand(resFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                    // This checks cancellation before success, so a playlist built by an expansion
                    // that was then cancelled is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order here is status, AudioService, broadcast, then the optional save;
                        // saving changes the status again, so the final persisted value after a
                        // saving expand is SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // The expanded playlist goes to AudioService before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep it as the current playlist
                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        if (save)
                            savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Get the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; if no load, expand or setCurrentPlaylist
                // happened, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * These queries read the persisted status rather than the instance field, so callers can use
     * them without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers seed the playlist that EXPAND and SAVE operate on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio332434_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast path uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // loader or expander that an earlier intent is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
            // stopSelf asks the service to stop; onDestroy then cancels anything still active. The
            // intent is still passed to super and queued, and onHandleIntent ignores it when it
            // arrives.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
