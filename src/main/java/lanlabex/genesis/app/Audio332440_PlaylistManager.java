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
 * Manages the lifecycle of the {@link Playlist} used by this player.
 * <p>
 * This class provides four major functions:
 * <ul>
 * <li>{@link Playlist} loading and saving, including file I/O</li>
 * <li>{@link Playlist} expansion. A Playlist instance is expanded into a new {@link Playlist}
 * instance by interpolating the track files, titles, descriptions and track types from
 * resources.</li>
 * <li>Broadcasting intents indicating successful, unsuccessful, and cancelled load, expansion and
 * save status.</li>
 * <li>Keeping the current status in the shared preferences, so that it can be read from
 * outside.</li>
 * </ul>
 */
public class Audio332440_PlaylistManager extends IntentService {

    /**
     * Static string identifier prefix for intent actions handled or broadcast by this class.
     */
    public static final String PREFIX = "lanlabex.genesis.app.Audio332440.PlaylistManager.";

    /**
     * Static string identifier prefix for intent extras used by this class.
     */
    public static final String EXTRA_PREFIX = "lanlabex.genesis.app.PlaylistManager.";

    /**
     * Name of the shared preferences holding the status.
     */
    private static final String PREFERENCES_NAME = "lanlabex.genesis.app.Audio332440.PlaylistManager";

    /**
     * {@link lanlabex.genesis.app.Audio332440_PlaylistManager} local intent action constants.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD"; // Bundle specifies extras
                                                                     // FILENAME (a String) and
                                                                     // MAX_AGE_MILLISECS (a long);
                                                                     // if MAX_AGE_MILLISECS is zero,
                                                                     // then there is no age limit
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND"; // Bundle specifies
                                                                         // FILES_RES_ID,
                                                                         // TITLES_RES_ID,
                                                                         // DESCRIPTIONS_RES_ID,
                                                                         // TRACK_TYPES_RES_ID
                                                                         // (all ints)
    public static final String ACTION_SAVE = PREFIX + "action.SAVE"; // Bundle specifies FILENAME (a
                                                                     // string); saves the static
                                                                     // lastPlaylist
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * {@link lanlabex.genesis.app.Audio332440_PlaylistManager} Bundle intent extra constants.
     * Note that both input and output extras use the same constants.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; // In: The name of a
                                                                                 // playlist file;
    // Out: The name of a playlist file
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; // In only;
                                                                                           // integer res
                                                                                           // ID
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; // In
                                                                                                       // only;
                                                                                                       // integer
                                                                                                       // res
                                                                                                       // ID
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; // In only;
                                                                                         // integer res ID
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; // In
                                                                                                     // only;
                                                                                                     // integer
                                                                                                     // res
                                                                                                     // ID
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; // In
                                                                                                         // only;
                                                                                                         // boolean
                                                                                                         // indicating
                                                                                                         // if
                                                                                                         // the
                                                                                                         // Playlist
                                                                                                         // should
                                                                                                         // be
                                                                                                         // saved
                                                                                                         // after
                                                                                                         // expanding
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; // In
                                                                                                   // only
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; // For the
                                                                                       // broadcast
                                                                                       // intents;
                                                                                       // String

    /**
     * Status extra key for a {@link lanlabex.genesis.app.Audio332440_PlaylistManager} 's status.
     * 
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Local intent broadcast action indicating a successful playlist load.
     * <p>
     * The {@link lanlabex.genesis.app.Audio332440_PlaylistManager} will send this broadcast Intent when it has finished a load.
     * Information about the successful load will be in the Intent extras.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Local intent broadcast action indicating a successful playlist expansion.
     * <p>
     * The {@link lanlabex.genesis.app.Audio332440_PlaylistManager} will send this broadcast Intent when it has finished an expand
     * operation. Information about the successful expansion will be in the Intent extras.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Local intent broadcast action indicating a successful playlist save.
     * <p>
     * The {@link lanlabex.genesis.app.Audio332440_PlaylistManager} will send this broadcast Intent when it has finished a save
     * operation. Information about the successful save operation will be in the Intent extras.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Local intent broadcast action indicating a failed load, expand, or save operation.
     * <p>
     * The {@link lanlabex.genesis.app.Audio332440_PlaylistManager} will send this broadcast Intent when it has finished an
     * unsuccessful load, expand, or save operation (i.e., either user-requested cancel, or
     * exception/error case). Information about the operation status will be in the Intent extras.
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Local intent broadcast action indicating that a load did not yield a playlist.
     * <p>
     * The {@link lanlabex.genesis.app.Audio332440_PlaylistManager} will send this broadcast Intent when a load
     * finished without a playlist (e.g., the file was not found, was stale or could not be read).
     * Information about the operation status will be in the Intent extras.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The loader and expander fields for a {@link lanlabex.genesis.app.Audio332440_PlaylistManager}.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because this field and loader are assigned on the worker thread but read on the
     * main thread in onStartCommand and onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Cancelled flag, to check, e.g., if an expand operation has been cancelled before the
     * {@link lanlabex.genesis.app.Audio332440_PlaylistManager} has received its intent to begin work.
     */
    private volatile boolean cancelled;

    /**
     * The last loaded or expanded {@link Playlist}.
     */
    private static Playlist lastPlaylist;

    /**
     * The broadcast manager for this {@link lanlabex.genesis.app.Audio332440_PlaylistManager} instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current status of this {@link lanlabex.genesis.app.Audio332440_PlaylistManager} instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService runs onHandleIntent on one worker thread with this name, handling queued
     * intents one at a time.
     */
    public Audio332440_PlaylistManager() {
        super("Audio332440_PlaylistManager");
    }

    /**
     * Utility method to create a correctly configured loader intent.
     * 
     * @param context
     * The creating {@link android.content.Context}, e.g., an {@link android.app.Activity}
     * @param filename
     * The name of the playlist file to load
     * 
     * @return The configured {@link android.content.Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                lanlabex.genesis.app.Audio332440_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit. When the extra is absent, onHandleIntent falls back to 24 hours
        // instead, so this explicit zero matters.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Load the specified {@link Playlist} file.
     * 
     * @param filename
     * The filename from which the {@link Playlist} is loaded
     * @param maxAge
     * If the playlist was saved longer ago than the specified time, the load is
     * suppressed and this method returns null indicating no load occurred because the file
     * is too old. Zero means no age limit.
     * @return The loaded Playlist or null if there was an error or if the file is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark this
        // load cancelled from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when the load started. Example:
                // maxAge 86400000 with a file saved 25 hours earlier gives age 90000000, which is
                // stale.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel returns null without changing status, so the status stays at whatever
                // the caller set, LOADING from onHandleIntent. A failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // Skip the load if the playlist is older than maxAge milliseconds.
                final long age = now - loader.savedTimeMillis;
                // A negative age means the save time is later than now; with a limit set, that is
                // also treated as stale. With maxAge 0, both checks are skipped.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The service is told about the load before the LOADED broadcast goes out from
                // onHandleIntent.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING with an
     * error broadcast. An IOException during the write does the same.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field. onDestroy leaves the loader alone while status is SAVING,
            // so a save in progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // The SAVED broadcast carries only the filename, no playlist id.
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * A utility function to send an error intent.
     * 
     * @param filename
     * The filename relevant to the error, if any; may be null.
     * @param playlistId
     * The id of the playlist relevant to the error, if any; may be null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before this for the broadcast to
        // carry the right status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the last loaded or expanded {@link Playlist}.
     * 
     * @param playlist
     * The {@link Playlist} to keep.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Sets the internal status and stores it in the shared preferences, so that it can be read
     * from outside this {@link lanlabex.genesis.app.Audio332440_PlaylistManager} instance.
     * 
     * @param status
     * The PlaylistStatus to set for this {@link lanlabex.genesis.app.Audio332440_PlaylistManager}
     * instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the new status is visible to getStatus callers in other
        // components as soon as this returns.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * Gets the most recently loaded or expanded {@link Playlist}.
     * 
     * @return A reference to the most recently loaded or expanded
     * {@link Playlist}.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * This static method can be used from outside a
     * {@link lanlabex.genesis.app.Audio332440_PlaylistManager} to get its status by
     * looking at the preferences.
     * 
     * @param context
     * The {@link android.content.ContextWrapper} requesting the status
     * 
     * @return The stored {@link PlaylistStatus}, or UNKNOWN if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            // setStatus stores enum names under this key, and valueOf maps them back. A renamed or
            // removed constant would make an already stored value fail to parse with
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This static method can be used from outside a
     * {@link lanlabex.genesis.app.Audio332440_PlaylistManager} to determine if one is
     * expanding by looking at the preferences.
     * 
     * @param context
     * The {@link android.content.ContextWrapper} requesting the loading status
     * 
     * @return True if expanding, else False.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This only reflects the last stored status, so it can lag behind the service or outlive
        // it.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**************************
     * IntentService Callbacks
     **************************/
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onHandleIntent and the broadcast helpers all
        // use it.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * This static method can be used from outside a
     * {@link lanlabex.genesis.app.Audio332440_PlaylistManager} to determine if one is
     * loading or expanding by looking at the preferences.
     * 
     * @param context
     * The {@link android.content.ContextWrapper} requesting the loading status
     * 
     * @return True if loading or expanding, else False.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading, and isSaving counts it as saving, because an expand
        // may end in a save.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This static method can be used from outside a
     * {@link lanlabex.genesis.app.Audio332440_PlaylistManager} to determine if one is
     * saving or expanding by looking at the preferences.
     * 
     * @param context
     * The {@link android.content.ContextWrapper} requesting the loading status
     * @return True if saving or expanding, else False.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Clear up the state of this instance upon destruction.
     */
    @Override
    public void onDestroy() {
        // Cancel loading or expanding, if it's in progress.
        if (status != PlaylistStatus.SAVING) { // Can't cancel a save
            // The loader is cancelled only while loading. During SAVING it is left to finish so
            // the file is not cut short. The expander below is always cancelled.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoading reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                // Get extras
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours (=
                                                             // 86400 sec. *
                                                             // 1000 millisec/sec)

                // Go ahead and do the load.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // cancelled is set by onStartCommand on the main thread, possibly before this
                    // intent was dequeued. It is never cleared here, so it holds for the rest of
                    // this service instance.
                    if (cancelled // User may have cancelled before intent
                            // received
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Broadcast the fact the playlist has been loaded.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced before the broadcast, so receivers calling
                            // getLastPlaylist get the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else { // Something went wrong here
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is the one left by loadPlaylist: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader was cancelled or failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the last loaded or expanded playlist. Without a prior load or
                // setLastPlaylist, it ends in ERROR_EXPANDING.
                Playlist playlistToExpand = getLastPlaylist();
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // All four resource ids must be supplied. A missing extra defaults to 0, which
                    // is not a valid resource, so getStringArray would throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still honours the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled && playlistToExpand != null) { // User may
                                                                 // have
                                                                 // cancelled
                                                                 // before
                        // intent received
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.title);

                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);

                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Carries the folder, repeat and shuffle settings over to the
                                // expanded playlist.
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expander.folder = playlistToExpand.folder;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.fileExtension = playlistToExpand.fileExtension;
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }

                    // Checked after expand returns, because a cancel from the main thread can
                    // arrive while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is given the expanded result.
                            AudioService.onPlaylistExpanded(playlist);

                            // Broadcast the fact the playlist has been expanded.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is replaced before the broadcast and before the
                                // optional save, so both see the expanded playlist.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Save the playlist if that's requested.
                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast. Status then moves
                                // through SAVING to SAVED or ERROR_SAVING, with its own broadcast.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds at the time; if it is null, the result is
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the work it should stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel everything that's under way and clean up.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancel checks.
            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);

    }
}
