/*
 * Keeps the download state of each track in one cache index, keyed by track URL in a concurrent
 * map: its state, a downloaded flag, a file path and the progress. Setters create an entry on
 * first write through track, while getters fall back to CacheItem.empty() for unknown keys.
 * setPath deletes the file that a key leaves behind and reports it to the delete listener, and
 * setState reports to the status listener. toJson and fromJson give the form that the saver and
 * the loader write and read, and the shared EMPTY map ignores every write.
 */
package lanlabex.genesis.app;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache index file, keyed by track URL. Downloads go to the app's
 * external cache folder.
 */
public class AudioCacheMap
{
    /**
     * Told when the map deletes the file that a key's new path replaces.
     */
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** The shared map that holds nothing; it is never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheHolder.StatusListener statusListener;

    /**
     * ConcurrentHashMap rejects null keys, so the public getters and setters check the key for
     * null before they reach the map.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The downloaded file of a remote track in the cache that the screens share, or null when it
     * holds none.
     */
    static String downloadedFile(String url)
    {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A track counts only when it is marked downloaded and its file still exists, so a removed
        // file makes the caller fall back to the URL.
        if (cache != null && cache.isDownloaded(url))
        {
            String path = cache.getPath(url);
            if (path != null && new File(path).exists())
            {
                return path;
            }
        }
        return null;
    }

    public boolean contains(String key)
    {
        return key != null && items.containsKey(key);
    }

    public CacheItem getCacheItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Unknown keys read as CacheItem.empty() rather than null; the setters never write through
        // this method, only through track.
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem track(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.CacheState getState(String key)
    {
        return getCacheItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state)
    {
        // Keeps the shared EMPTY map from ever gaining an item.
        if (this == EMPTY || key == null)
        {
            return;
        }
        track(key).state = state;
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, state);
        }
    }

    public boolean isDownloaded(String key)
    {
        return getCacheItem(key).downloaded;
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        if (this != EMPTY && key != null)
        {
            track(key).downloaded = downloaded;
        }
    }

    public void setProgress(String key, int progress)
    {
        if (this != EMPTY && key != null)
        {
            track(key).progress = progress;
        }
    }

    public String getPath(String key)
    {
        return getCacheItem(key).filePath;
    }

    /**
     * A new path for a key deletes the file at its old path, and the delete listener hears of it.
     */
    public void setPath(String key, String path)
    {
        if (this == EMPTY || key == null)
        {
            return;
        }
        CacheItem item = track(key);
        String old = item.filePath;
        item.filePath = path;
        // Example: with old '/x/a.mp3', new '/x/b.mp3' and a.mp3 on disk, a.mp3 is deleted and the
        // listener gets the result of the delete. An empty, equal or missing old path deletes
        // nothing.
        if (old != null && old.length() > 0 && !old.equals(path) && new File(old).exists())
        {
            boolean deleted = new File(old).delete();
            if (deleteListener != null)
            {
                deleteListener.onDeleted(key, old, deleted);
            }
        }
    }

    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/lanlabex.genesis.app/cache/audio").getAbsolutePath();
    }

    /**
     * A new file name in the cache folder for the key, keeping the extension of its URL.
     */
    public String generatePath(String key)
    {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0)
        {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0) ? name.substring(dot) : "";
        String base = Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis();
        return new File(getDirectory(), base + extension).getAbsolutePath();
    }

    /**
     * Takes the other map's items for keys this map does not track.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (this == EMPTY || other == null)
        {
            return;
        }
        for (Map.Entry<String, CacheItem> e : other.items.entrySet())
        {
            // Items this map already tracks win. The items it takes are the same objects as in
            // other, so later changes through either map show in both.
            if (!items.containsKey(e.getKey()))
            {
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            // The state is stored by its enum name, so fromJson's valueOf can read it back.
            json.put(e.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("filePath", item.filePath)
                    .put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException
    {
        // A loaded map starts without a delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // state, downloaded and filePath are required and throw JSONException when missing,
            // while a missing progress reads as 0.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.downloaded = o.getBoolean("downloaded");
            item.filePath = o.getString("filePath");
            item.progress = o.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
