/*
 * Tracks the download state of audio items, keyed by source URI, in an AudioCacheMap that is
 * stored per named cache file. Work goes to other services by intent: FileDownloader fetches,
 * AudioCacheSaver and AudioCacheLoader write and read a file, and AudioCacheUpdater records a
 * download in a file that is not current. Their outcomes come back as local broadcasts to four
 * receivers, which update the map and re-broadcast under AudioCache actions. A static registry
 * maps file names to maps. changedAt and savedAt decide when a save is due, and pendingFilenames
 * with activeDownloads decide when the foreground notification is removed and changes are saved.
 */
package lanlabex.genesis.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHolder
{

    // region Members

    LocalBroadcastManager localBroadcastManager;
    /**
     * changedAt is bumped on every status change and after every merge. savedAt is set only when
     * the saver confirms a save of the current file, to the time that save started
     * (savingStartedAt), so changes made while it ran still count. hasChanged() is just
     * changedAt > savedAt.
     */
    private long changedAt;
    private long savedAt;
    /**
     * Worked example: changes at 100, a save starts at 150, another change at 170, then the save
     * is confirmed. savedAt becomes 150 and changedAt stays 170, so hasChanged() is still true and
     * the later change is saved on the next saveIfChanged.
     */
    private long savingStartedAt;

    /**
     * Names the cache file whose entries cacheMap holds, and stays empty until a file is set.
     * Download and cancel intents carry it as AUDIO_CACHE_FILENAME, so the downloader receiver can
     * tell whether an outcome belongs to the map that is current now.
     */
    private String currentFilename                            = "";
    /**
     * When non-empty, it is handed to startLoader after the save in flight reports any outcome. It
     * is cleared there, by startLoader when the same name is loaded, and by a plain LOADED for the
     * current file.
     */
    private String queuedFilename                             = "";
    /**
     * The file the saver was last started for. startSaving ignores another request for this name
     * until the saver reports SAVED, CANCELLED or ERROR for it. It is null until onCreate sets it
     * to the empty string.
     */
    private String savingFilename;
    /**
     * The file the loader was last started for through startLoader. A repeated load of the same
     * name is ignored until the loader reports an outcome for it. preload does not set it.
     */
    private String loadingFilename;
    /**
     * Holds item keys rather than cache file names. It is created lazily and set back to null once
     * emptied, which is why isPending checks for null first.
     */
    private Set<String> pendingFilenames;

    /**
     * Counts foreground holds. Each download() call that gets past the pending check adds one, and
     * releaseForeground or an outcome broadcast removes one. It is clamped at zero, and reaching
     * zero saves changes and removes the notification.
     */
    private int        activeDownloads;
    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheHolder.StatusListener                  listener;

    private NotificationManager        notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and for
     * every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to each map this service adopts. It turns the outcome of a delete into a DELETED
     * broadcast, or into an ERROR broadcast carrying the unable_to_delete_file text with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key, String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(key, path);
                return;
            }

            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map of the current file. It is replaced when the file changes or a merge load completes,
     * and set to null in onDestroy, which is why the accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to each adopted map. Besides forwarding the change, it stamps changedAt, which is
     * what makes hasChanged() true and lets a later saveIfChanged write the map.
     */
    private CacheHolder.StatusListener statusListener = new CacheHolder.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state)
        {
            changedAt = System.currentTimeMillis();

            Intent localIntent = new Intent();
            // Listeners get the state as its enum name and the item key under FILE.
            localIntent.setAction("lanlabex.genesis.app.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("lanlabex.genesis.app.extra.STATUS", state.name());
            localIntent.putExtra("lanlabex.genesis.app.extra.FILE", key);
            localBroadcastManager.sendBroadcast(localIntent);

            if (listener != null)
            {
                listener.onStatusChanged(key, state);
            }
        }
    };
    // endregion Members

    // region Constructors
    public AudioCacheService()
    {
        super();
    }
    // endregion Constructors

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null cache removes the entry instead of storing it, so
     * registerCache("a", null) drops whatever map was registered under "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null)
        {
            return;
        }

        if (cache != null)
        {
            cacheMaps.put(filename, cache);
        }
        else
        {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return null;
        }

        if (cacheMaps == null)
        {
            return null;
        }

        return cacheMaps.get(filename);
    }

    // region Private Methods
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Records the name under the key "notfound_" plus the name in the private "AudioCacheService"
     * preferences. preload reads the same key and skips any file flagged this way. apply() writes
     * the value asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
            {
                return;
            }

            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Registers the map under the name before starting the saver, since the intent carries only
     * the name. savingStartedAt is taken before the start so that changes made during the save
     * stay newer than savedAt. A null or empty name, a null map, or a save already running for the
     * same name returns without a save.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        if (cache == null)
        {
            return;
        }

        if (filename.equals(savingFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);

        intent.putExtra("lanlabex.genesis.app.extra.FILENAME", filename);
        savingFilename = filename;
        savingStartedAt = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Always saves the current map, under whatever name is given.
     */
    private void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * A key that is already present is stored only once, because the collection is a set.
     */
    private void addPending(String key)
    {
        if (pendingFilenames == null)
        {
            pendingFilenames = new ArraySet<>();
        }

        pendingFilenames.add(key);
    }

    /**
     * Makes filename the current file. With no map registered under the name, the current map
     * (with saveExisting) or a fresh empty one is registered under it, and the loader is asked to
     * fill it; the loaded map then takes in the entries. Otherwise the registered map
     * is reused. When saveExisting is set and that map is not the current one, the current entries
     * are merged into it first, so items tracked in the meantime are kept.
     */
    private void setCurrentFile(String filename, boolean saveExisting)
    {
        AudioCacheMap cache = getCache(filename);
        if (cache == null)
        {
            // With saveExisting the entries tracked so far stay in the map, to be merged into the
            // loaded one.
            if (!saveExisting || cacheMap == null)
            {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            // The listener is attached here because a newly created map has none, and status
            // changes must keep stamping changedAt.
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            // When LOADED arrives for this name while it is still current, setCurrentFile runs
            // again with saveExisting. If the map registered under the name is then a different
            // object, the entries of this map are merged into it.
            startLoader(filename);
        }
        else
        {
            // A map taken from the registry gets this service's listeners, so that its status
            // changes and deletes are reported here.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            if (saveExisting && cacheMap != null && cache != cacheMap)
            {
                cache.mergeFrom(cacheMap);
            }

            cacheMap = cache;
        }

        // Set last, after cacheMap and the registry already refer to the new file.
        currentFilename = filename;
    }
    // endregion Private Methods

    // region Getters / Setters
    private boolean hasChanged()
    {
        // Both fields start at zero, so the result is false until the first status change or
        // merge. After a confirmed save it stays false until changedAt moves past savingStartedAt.
        return changedAt > savedAt;
    }
    // endregion Getters / Setters

    // region Lifecycle methods
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning true from onUnbind makes the system call onRebind when a client binds again.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come before the receivers below are registered, since they register through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. The "audio_cache" id created here is the
        // one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map. This also replaces a null map or the static
        // AudioCacheMap.EMPTY instance, so status updates never go to that instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        cacheMap.statusListener = statusListener;

        // Each filter lists CATEGORY_DEFAULT, so broadcasts that add that category still match.
        // The null checks keep a second onCreate on the same instance from registering a receiver
        // twice.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("lanlabex.genesis.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("lanlabex.genesis.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("lanlabex.genesis.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("lanlabex.genesis.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("lanlabex.genesis.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("lanlabex.genesis.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("lanlabex.genesis.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("lanlabex.genesis.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset only when the receiver is newly registered, so a save name left over from
                // earlier does not block startSaving.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("lanlabex.genesis.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("lanlabex.genesis.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("lanlabex.genesis.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("lanlabex.genesis.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset in the same way, so a stale load name does not make startLoader ignore a
                // request.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("lanlabex.genesis.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("lanlabex.genesis.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("lanlabex.genesis.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first, so that no outcome broadcast reaches the service while it is being
        // torn down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so a save of the current file is not refused as
            // a duplicate of an earlier save that never reported back.
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set. The saver's reply cannot be received any more, so
        // savedAt is not updated by it.
        saveIfChanged();

        // Detaching the listeners stops a map that is still held in the static registry from
        // calling back into this destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action selects the command. START and SET_ITEM do nothing beyond getting the service
        // running.
        String command = intent.getAction();

        if (command.equals("lanlabex.genesis.app.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (command.equals("lanlabex.genesis.app.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("lanlabex.genesis.app.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaving receives the empty name and returns.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always asks for a save,
            // still subject to the check in startSaving that refuses a save of a name already in
            // flight.
            boolean onlyIfChanged = intent.getBooleanExtra("lanlabex.genesis.app.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged())
            {
                saveCache(filename);
            }
        }
        else if (command.equals("lanlabex.genesis.app.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("lanlabex.genesis.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // startLoader ignores an empty name and a name that is already loading.
            startLoader(filename);
        }
        else if (command.equals("lanlabex.genesis.app.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (command.equals("lanlabex.genesis.app.AudioCache.action.DOWNLOAD"))
        {
            // FROM_URI is the item key. OVERWRITE, AUTOPLAY and the callback default to false,
            // false and null.
            String key = intent.getStringExtra("lanlabex.genesis.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("lanlabex.genesis.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("lanlabex.genesis.app.extra.AUTOPLAY", false);
            PendingIntent autoplayCallback = intent.getParcelableExtra("lanlabex.genesis.app.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayCallback);
        }
        else if (command.equals("lanlabex.genesis.app.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("lanlabex.genesis.app.extra.FROM_URI");
            deleteDownload(key);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver a command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
    // endregion Lifecycle methods

    // region Helper Methods
    final void startLoader(String filename)
    {
        // Refuses a null or empty name and the name already being loaded. loadingFilename is
        // cleared again by the loader receiver when an outcome arrives.
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        if (filename.equals(loadingFilename))
        {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("lanlabex.genesis.app.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);

        // A queued request for the same file is satisfied by this load, so it is dropped.
        if (filename.equals(queuedFilename))
        {
            queuedFilename = "";
        }
    }

    /**
     * Like the setters below, this does nothing once onDestroy has set the map to null.
     */
    public final void setStatus(String key, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setState(key, state);
        }
    }

    public final void setDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a
     * download was started. Returns false for an empty key, a missing map, or when CacheSettings
     * forbids caching. The foreground notification is started before these checks, and released
     * again when no download starts.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayCallback)
    {
        // This check comes before the notification is started, so repeated calls for a key already
        // pending do not raise activeDownloads.
        if (isPending(key))
        {
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each increment has to be matched by exactly one decrement: releaseForeground on this
        // method's early paths, or the outcome handling in the receivers once a download starts.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && key != null && key.length() > 0)
        {
            // Example: with overwrite false and the map reporting the key downloaded at an
            // existing path, no download starts and READY plus ALREADY_IN_CACHE are sent. If the
            // file is gone, the code falls through and downloads it again.
            if (!overwrite && cacheMap.isDownloaded(key))
            {
                String path = cacheMap.getPath(key);
                if (new File(path).exists())
                {
                    cacheMap.setState(key, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("lanlabex.genesis.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("lanlabex.genesis.app.extra.FROM_URI", key);
                    intent.putExtra("lanlabex.genesis.app.extra.TO_PATH",  path);
                    localBroadcastManager.sendBroadcast(intent);
                    // Nothing is downloaded, so the notification started above is released.
                    releaseForeground();
                    return true;
                }
            }

            // With caching disabled, nothing is queued, the hold is released below and the call
            // returns false.
            if (CacheSettings.isCacheEnabled())
            {
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);

                // mkdirs returns false when the directory already exists. That result is not
                // checked, and the download goes ahead either way.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The new path is stored in the map first, and the downloader is then sent the
                // path read back from the map.
                String path = cacheMap.generatePath(key);
                cacheMap.setPath(key, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI",              key);
                downloadIntent.putExtra("lanlabex.genesis.app.extra.TO_PATH",               cacheMap.getPath(key));
                downloadIntent.putExtra("lanlabex.genesis.app.extra.ACCEPT_HEADER",         "audio/*");
                downloadIntent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY",              autoplay);
                // The current file name is sent along, so the receiver can tell later whether the
                // outcome still belongs to the map that is current when it arrives.
                downloadIntent.putExtra("lanlabex.genesis.app.extra.AUDIO_CACHE_FILENAME",  currentFilename);
                downloadIntent.putExtra("lanlabex.genesis.app.extra.TIMESTAMP",             System.currentTimeMillis());
                if (autoplayCallback != null)
                {
                    downloadIntent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY_INTENT", autoplayCallback);
                }
                // The overwrite argument only decides whether the cached-file shortcut above is
                // taken. The downloader is always sent false here.
                downloadIntent.putExtra("lanlabex.genesis.app.extra.OVERWRITE", false);

                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                downloadIntent.putStringArrayListExtra("lanlabex.genesis.app.extra.UNACCEPTABLE_MIME_TYPES", list);

                startService(downloadIntent);
                // Marked pending after the start, so a second download() for this key returns true
                // at once until its outcome is handled.
                addPending(key);
                return true;
            }
        }

        // Reached for an empty key, a null map, or caching disabled.
        releaseForeground();
        return false;
    }

    /**
     * Drops one hold and floors the count at zero. When the last hold goes, changes are saved
     * before the notification is removed. The receivers repeat this same sequence inline.
     */
    private void releaseForeground()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public final boolean downloadFile(String key)
    {
        // Same as download with no overwrite, no autoplay and no callback.
        return download(key, false, false, null);
    }

    public final void cancelDownload(String key)
    {
        if (cacheMap == null || key == null || key.length() <= 0)
        {
            return;
        }

        CacheItem.CacheState state = cacheMap.getState(key);
        // Only items that are queued or downloading get a cancel request. The downloader's
        // CANCELLED broadcast then updates the state and releases the hold.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
            Intent cancelIntent = new Intent("lanlabex.genesis.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI", key);
            cancelIntent.putExtra("lanlabex.genesis.app.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("lanlabex.genesis.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true whenever the map reports the key as downloaded, even though the file delete
     * finishes later. Returns false for an empty key, a null map, caching disabled, or an item not
     * marked downloaded.
     */
    public final boolean deleteDownload(String key)
    {
        if (cacheMap == null || key == null || key.length() <= 0)
        {
            return false;
        }

        if (!CacheSettings.isCacheEnabled())
        {
            return false;
        }

        if (cacheMap.isDownloaded(key))
        {
            String path = cacheMap.getPath(key);
            // A downloaded item with an empty path returns true without changing the map.
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // The map is kept, since the service may be destroyed before the delete ends.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask.Listener listener = new FileDeleteTask.Listener()
                    {
                        @Override
                        public final void onResult(boolean result)
                        {
                            if (result)
                            {
                                // On success the item is marked not downloaded but kept at READY,
                                // and listeners get DELETED with the old path.
                                map.setDownloaded(key, false);
                                map.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(listener);
                    // The outcome comes back through the listener above.
                    task.execute(path);
                }
                else
                {
                    // The file is already missing, so only the flags are reset, at once and
                    // without a broadcast.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Created on first use. setContentText and setProgress change this shared builder, so the
        // values from the last PROGRESS remain until they are set again. download() resets only
        // the text.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                        .setContentTitle(getString(R.string.status_downloading))
                                        .setCategory(Notification.CATEGORY_SERVICE)
                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                        .setTicker("")
                                        .setOnlyAlertOnce(true)
                                        .setOngoing(true)
                                        .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public final boolean isTracked(String key)
    {
        // Returns false when no map is held, as after onDestroy.
        if (cacheMap != null)
        {
            return cacheMap.contains(key);
        }
        else
        {
            return false;
        }
    }

    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isDownloaded(key);
        }
        else
        {
            return false;
        }
    }

    public final String getCachePath(String key)
    {
        // With no map, returns an empty string rather than null.
        if (cacheMap != null)
        {
            return cacheMap.getPath(key);
        }
        else
        {
            return "";
        }
    }

    public final CacheItem getCacheItem(String key)
    {
        if (cacheMap != null)
        {
            // With no map, returns CacheItem.empty() rather than null.
            return cacheMap.getCacheItem(key);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    /**
     * Three cases. With current file "a" and a switch to "b", the map is registered and saved as
     * "a", and "b" starts fresh unless a map is registered for it. With a map but no current file,
     * its entries are carried into "b". With no map, "b" starts fresh.
     */
    public final void switchFile(String filename)
    {
        if (filename.length() <= 0)
        {
            return;
        }

        if (cacheMap != null)
        {
            // Switching to the file that is already current does nothing, so no save is triggered.
            if (filename.equals(currentFilename))
            {
                return;
            }

            if (currentFilename != null && currentFilename.length() > 0)
            {
                registerCache(currentFilename, cacheMap);

                saveCache(currentFilename);
                setCurrentFile(filename, false);
                return;
            }

            setCurrentFile(filename, true);
            return;
        }

        setCurrentFile(filename, false);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE. The loader receiver then
     * folds that file's entries into the current map and deletes the file. Files flagged by
     * markNotFound and the current file are skipped.
     */
    public final void preload(String filename)
    {
        if (filename.length() <= 0)
        {
            return;
        }

        boolean alreadyNotFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                alreadyNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (alreadyNotFound)
        {
            return;
        }

        if (filename.equals(currentFilename))
        {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("lanlabex.genesis.app.extra.FILENAME", filename);
        loadIntent.putExtra("lanlabex.genesis.app.extra.MERGE_AND_DELETE", true);
        // This start does not set loadingFilename, so repeated preloads of the same name are not
        // filtered here.
        startService(loadIntent);
    }

    final boolean isPending(String key)
    {
        // False for a null key or when nothing is pending.
        return (pendingFilenames != null && key != null && pendingFilenames.contains(key));
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("lanlabex.genesis.app.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI", key);
        localIntent.putExtra("lanlabex.genesis.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("lanlabex.genesis.app.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI", key);
        localIntent.putExtra("lanlabex.genesis.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("lanlabex.genesis.app.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("lanlabex.genesis.app.extra.FILE", key);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Unlike broadcastErrorMessage, this sends no ERROR_MESSAGE and an empty FILE.
     */
    final void broadcastError()
    {
        Intent localIntent = new Intent();
        localIntent.setAction("lanlabex.genesis.app.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("lanlabex.genesis.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("lanlabex.genesis.app.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("lanlabex.genesis.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("lanlabex.genesis.app.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("lanlabex.genesis.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    // endregion Helper Methods

    // region Inner Classes
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // region Constructors
        public FileDownloaderReceiver()
        {
        }
        // endregion Constructors

        // region Lifecycle Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each branch acts when the download was started for the file that is current now, or
            // when the current map already tracks the key. Downloads for other files are passed on
            // to the updater in the DOWNLOADED branch.
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("lanlabex.genesis.app.extra.AUDIO_CACHE_FILENAME");
            // False when no cache file name came with the broadcast, or when the current file
            // changed after the download was started.
            boolean isForCurrentFile = (filename != null && filename.equals(currentFilename));

            if ("lanlabex.genesis.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key = intent.getStringExtra("lanlabex.genesis.app.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isForCurrentFile || cacheMap.contains(key))
                    {
                        final String path = intent.getStringExtra("lanlabex.genesis.app.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // A download reported running is marked pending, so a later download() for
                        // the same key returns at once.
                        addPending(key);

                        Intent localIntent = new Intent();
                        localIntent.setAction("lanlabex.genesis.app.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("lanlabex.genesis.app.extra.FROM_URI", key);
                        localIntent.putExtra("lanlabex.genesis.app.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            if ("lanlabex.genesis.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key = intent.getStringExtra("lanlabex.genesis.app.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isForCurrentFile || cacheMap.contains(key))
                    {
                        final String path = intent.getStringExtra("lanlabex.genesis.app.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // The callback fires only when AUTOPLAY is set and a callback came with
                        // the broadcast. A callback that has already been cancelled is ignored.
                        final boolean autoplay = intent.getBooleanExtra("lanlabex.genesis.app.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            final PendingIntent autoplayCallback = intent.getParcelableExtra("lanlabex.genesis.app.extra.AUTOPLAY_INTENT");
                            if (autoplayCallback != null)
                            {
                                try
                                {
                                    autoplayCallback.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // Computed before the key is removed just below, since the removal would
                        // make isPending false.
                        boolean clearNotification = (isForCurrentFile || isPending(key));
                        if (pendingFilenames != null)
                        {
                            pendingFilenames.remove(key);
                            if (pendingFilenames.isEmpty())
                            {
                                pendingFilenames = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (clearNotification)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file by the updater
                    if (!isForCurrentFile)
                    {
                        final String path = intent.getStringExtra("lanlabex.genesis.app.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty())
                        {
                            if (key != null && !key.isEmpty())
                            {
                                if (path != null && !path.isEmpty())
                                {
                                    // The updater receives every extra of the downloader
                                    // broadcast, with the file name, key and path then set under
                                    // the updater's own extra names.
                                    Intent updateIntent = new Intent("lanlabex.genesis.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                                        null,
                                                                        getApplicationContext(),
                                                                        AudioCacheUpdater.class);
                                    if (intent != null)
                                    {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("lanlabex.genesis.app.extra.AUDIO_CACHE_FILENAME", filename);
                                    updateIntent.putExtra("lanlabex.genesis.app.extra.KEY",  key);
                                    updateIntent.putExtra("lanlabex.genesis.app.extra.PATH", path);
                                    // The autoplay has run above when the current map tracks the key.
                                    if (cacheMap.contains(key))
                                    {
                                        // For a key the current map does not track, the original
                                        // AUTOPLAY value is kept, so AudioCacheUpdaterReceiver can
                                        // fire the callback after the updater reports SAVED.
                                        updateIntent.putExtra("lanlabex.genesis.app.extra.AUTOPLAY", false);
                                    }
                                    // Started as a foreground service, as the saver is.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("lanlabex.genesis.app.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("lanlabex.genesis.app.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isForCurrentFile || cacheMap.contains(key))
                    {
                        long progress   = intent.getLongExtra("lanlabex.genesis.app.extra.PROGRESS_BYTES", 0);
                        long total      = intent.getLongExtra("lanlabex.genesis.app.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("lanlabex.genesis.app.extra.TO_PATH");
                        String name = "";

                        if (path != null)
                        {
                            // Example: "/data/cache/track.mp3" yields "track.mp3". Backslashes are
                            // tried only when there is no slash, and a path with neither separator
                            // is shown whole.
                            int i = path.lastIndexOf('/');
                            if (i < 0)
                            {
                                i = path.lastIndexOf('\\');
                            }
                            name = (i >= 0) ? path.substring(i + 1) : path;
                        }

                        Notification notification = getNotificationBuilder().setContentText(name)
                                                                                .setProgress((int) total,
                                                                                             (int) progress,
                                                                                             false)
                                                                                .build();

                        // Posted under the same id as startForeground, so this updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("lanlabex.genesis.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("lanlabex.genesis.app.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isForCurrentFile || cacheMap.contains(key))
                    {
                        // The state is always set to CANCELLED. The pending entry and the hold are
                        // released only for the current file or a pending key.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                        if (isForCurrentFile || isPending(key))
                        {
                            if (pendingFilenames != null)
                            {
                                pendingFilenames.remove(key);
                                if (pendingFilenames.isEmpty())
                                {
                                    pendingFilenames = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("lanlabex.genesis.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("lanlabex.genesis.app.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isForCurrentFile || cacheMap.contains(key))
                    {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        // A non-empty message is sent on with the key. Otherwise broadcastError
                        // sends an ERROR with no message and an empty FILE.
                        final String message = intent.getStringExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction("lanlabex.genesis.app.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("lanlabex.genesis.app.extra.ERROR_MESSAGE", message);
                            localIntent.putExtra("lanlabex.genesis.app.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if (isForCurrentFile || isPending(key))
                        {
                            if (pendingFilenames != null)
                            {
                                pendingFilenames.remove(key);
                                if (pendingFilenames.isEmpty())
                                {
                                    pendingFilenames = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
        // endregion Lifecycle Methods
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        // region Constructors
        public AudioCacheSaverReceiver()
        {
        }
        // endregion Constructors

        // region Lifecycle Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each outcome is acted on only when it names the save in flight. Replies for any
            // other name are ignored.
            final String action = intent.getAction();
            if ("lanlabex.genesis.app.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("lanlabex.genesis.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a confirmed save of the current file moves savedAt, up to the changes
                    // made before it started, which makes hasChanged() false for those.
                    if (filename.equals(currentFilename))
                    {
                        savedAt = savingStartedAt;
                    }

                    // The SAVED broadcast goes out for any confirmed save, including saves of a
                    // file that is no longer current.
                    Intent localIntent = new Intent();
                    localIntent.setAction("lanlabex.genesis.app.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("lanlabex.genesis.app.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);

                    // Cleared so that a later save of the same name can start.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        // A queued load starts only after the save in flight has ended. The field
                        // is cleared even when startLoader refuses the name because it is already
                        // loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("lanlabex.genesis.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("lanlabex.genesis.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("lanlabex.genesis.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("lanlabex.genesis.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A failed save leaves savedAt as it was, so hasChanged() stays true for the
                    // current file.
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
        // endregion Lifecycle Methods
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        // region Constructors
        public AudioCacheLoaderReceiver()
        {
        }
        // endregion Constructors

        // region Lifecycle Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED either completes a preload (MERGE_AND_DELETE) or completes a load of the
            // current file. The other outcomes clear loadingFilename only when they name the load
            // in flight.
            final String action = intent.getAction();
            if ("lanlabex.genesis.app.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("lanlabex.genesis.app.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("lanlabex.genesis.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // A merge load of the file that is already current is ignored.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            // Acts only when a map is registered under the loaded name by the time
                            // the broadcast arrives.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null)
                            {
                                if (cache != null)
                                {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;

                                    // The loaded map takes in the current entries and becomes the
                                    // current map, registered under the current file's name.
                                    // Example: with "a" current and "b" preloaded, the merged map
                                    // ends up registered as "a".
                                    if (cache != cacheMap && cacheMap != null)
                                    {
                                        cache.mergeFrom(cacheMap);
                                    }

                                    cacheMap = cache;
                                    registerCache(currentFilename, cacheMap);
                                }

                                // The loaded file's name is resolved in the app's private files
                                // directory, and the file there is deleted because its entries now
                                // live in the current map.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask.Listener listener = new FileDeleteTask.Listener()
                                    {
                                        @Override
                                        public final void onResult(boolean result)
                                        {
                                            // The outcome of deleting the merged file is not used
                                        }
                                    };
                                    FileDeleteTask task = new FileDeleteTask(listener);
                                    task.execute(path);
                                }

                                // Flagged so that preload skips this file from now on. The
                                // registry entry under the loaded name is dropped as well.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // Marks the merge as a change, so the next saveIfChanged writes
                                // the merged map under the current file.
                                changedAt = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        // A plain load is adopted only while its file is still current. A load for
                        // a file that is no longer current only clears loadingFilename.
                        if (filename.equals(currentFilename))
                        {
                            setCurrentFile(filename, true);

                            if (filename.equals(queuedFilename))
                            {
                                queuedFilename = "";
                            }

                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename))
                        {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("lanlabex.genesis.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("lanlabex.genesis.app.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("lanlabex.genesis.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("lanlabex.genesis.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("lanlabex.genesis.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // For a merge load, a missing file is flagged so that preload does not ask for
                    // it again. No error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("lanlabex.genesis.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("lanlabex.genesis.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("lanlabex.genesis.app.extra.MERGE_AND_DELETE", false);

                // An error during a merge load is ignored, and the current map stays as it was.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
        // endregion Lifecycle Methods
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        // region Constructors
        public AudioCacheUpdaterReceiver()
        {
        }
        // endregion Constructors

        // region Lifecycle Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // SAVED means the updater has recorded a download in another cache file. The item's
            // hold is released only when the key is pending.
            final String action = intent.getAction();

            if ("lanlabex.genesis.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("lanlabex.genesis.app.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("lanlabex.genesis.app.extra.PATH");

                    // The DOWNLOADED branch forces AUTOPLAY off when the current map tracks the
                    // key, because that branch has already fired the callback.
                    final boolean autoplay = intent.getBooleanExtra("lanlabex.genesis.app.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        final PendingIntent autoplayCallback = intent.getParcelableExtra("lanlabex.genesis.app.extra.AUTOPLAY_INTENT");
                        if (autoplayCallback != null)
                        {
                            try
                            {
                                autoplayCallback.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    boolean clearNotification = isPending(key);
                    if (clearNotification)
                    {
                        if (pendingFilenames != null)
                        {
                            pendingFilenames.remove(key);
                            if (pendingFilenames.isEmpty())
                            {
                                pendingFilenames = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key that is not pending still gets a DOWNLOADED broadcast, but no hold
                        // is released.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("lanlabex.genesis.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("lanlabex.genesis.app.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Cancel and error only release the pending entry and the hold. The current
                    // map's entry for the key is left unchanged.
                    if (isPending(key))
                    {
                        if (pendingFilenames != null)
                        {
                            pendingFilenames.remove(key);
                            if (pendingFilenames.isEmpty())
                            {
                                pendingFilenames = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("lanlabex.genesis.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("lanlabex.genesis.app.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingFilenames != null)
                        {
                            pendingFilenames.remove(key);
                            if (pendingFilenames.isEmpty())
                            {
                                pendingFilenames = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
        // endregion Lifecycle Methods
    }
    // endregion Inner Classes
}
