/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread,
 * choosing the branch by comparing the intent action with strings built from getActionPrefix().
 * Every step records a PlaylistStatus both in the instance field and in private SharedPreferences,
 * so static helpers such as isExpanding can read the latest state from any ContextWrapper. Results
 * leave as local broadcasts (loaded, not loaded, expanded, saved, error) carrying the filename,
 * playlist id or status name. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which later EXPAND and SAVE requests read, so those need a prior successful load or a
 * setCurrentPlaylist call. Cancellation arrives through onStartCommand on the main thread and
 * reaches the running worker through volatile fields.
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
 * An {@link IntentService} subclass to manage playlists in the background:
 * <P>1. to expand playlists in the background (optionally saving them when expansion is complete);
 * <P>2. to load playlists in the background.
 * <p>
 *
 */
public class Audio332452_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy cancel the expander and loader from the main
     * thread while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status last written by setStatus; broadcastError and the not-loaded
     * broadcast read this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of the service and kept after the service stops
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL request in onStartCommand and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager is ready for every
        // broadcast sent below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A max age of 0 makes loadPlaylist skip its staleness check, so any saved copy is accepted; a
     * LOAD intent lacking this extra gets the default of 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio332452_PlaylistManager.class);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * The same prefix builds both the request actions and the broadcast actions, so receivers must
     * match against it.
     */
    public static String getActionPrefix() {
        return "lanlabex.genesis.app.Audio332452.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even from a component
     * that holds no reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null whenever no playlist was produced, leaving the reason in status. With maxAge
     * 86400000 and a save made 90000000 ms ago, the age exceeds the limit, status becomes STALE
     * and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time the load itself takes does not count toward the
                // playlist's age.
                long nowMillis = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long ageMillis = nowMillis - loader.savedTimeMillis;
                    // A negative age means the saved time is later than now; it is treated as
                    // stale as well.
                    if (maxAgeMilliseconds > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before validating the filename so a later ERROR_LOADING overwrites it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME");
                final long maxAgeMilliseconds = intent.getLongExtra("lanlabex.genesis.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Any one of the service flag, the loader or a leftover expander being cancelled
                // turns the result into CANCELLED_LOADING, even when a playlist was loaded.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver calling getCurrentPlaylist
                            // already sees the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        intentNotLoaded.putExtra("lanlabex.genesis.app.PlaylistManager.extra.STATUS", status.name());
                        intentNotLoaded.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load, expansion or
                // setCurrentPlaylist call left here.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Callers must supply all four resource ids; 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("lanlabex.genesis.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("lanlabex.genesis.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("lanlabex.genesis.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("lanlabex.genesis.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so saving is attempted and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent != null && intent.getBooleanExtra("lanlabex.genesis.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources r = playlist == null ? null : getResources();
                        if (r != null) {
                            // The expander copies the source playlist's id, title, folder, file
                            // extension, description and settings, then builds a new playlist from
                            // the four string arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander == null) {
                            } else {
                                String[] files = r.getStringArray(filesResId),
                                        titles = r.getStringArray(titlesResId),
                                        descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.folder = playlist.folder;
                                expander.fileExtension = playlist.fileExtension;
                                expander.description = playlist.description;
                                expander.settings = playlist.settings;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during expand wins over any built result, so the
                    // expanded playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // broadcast notification to anything listening
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // request writes the expanded version.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving happens after the expanded broadcast, so status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist checks the playlist and filename itself and reports ERROR_SAVING if
                // either is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which is how a
        // CANCEL reaches work already running on the worker thread; the CANCEL intent is still
        // queued afterwards and ignored by onHandleIntent.
        if (intent != null
                && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader that replaces the loader field, so CANCEL and onDestroy
     * act on this save. On an invalid argument or an IOException control falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                }
                // Skips the error reporting below on success.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so an in-progress save is not marked
        // cancelled when the service is destroyed.
        if (status!= PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Audio332452_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio332452_PlaylistManager");
    }

    /**
     * Retrieve the Playlist most recently loaded or expanded.
     *
     * @return instance of Playlist class
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers provide the playlist that a later EXPAND or SAVE request will use without
     * loading it first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status field, so callers must call setStatus first for the broadcast to carry the
     * right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("lanlabex.genesis.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("lanlabex.genesis.app.Audio332452.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value once setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("lanlabex.genesis.app.Audio332452.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }
}
