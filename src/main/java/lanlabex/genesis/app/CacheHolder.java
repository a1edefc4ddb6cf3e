/*
 * Declares lookup and update of download cache items by key, the track URL, and a listener told of
 * each state change.
 */
package lanlabex.genesis.app;

/**
 * Holds the cache items of the current cache file, keyed by track URL.
 */
public interface CacheHolder
{
    /**
     * Told of each state change of an item.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean isTracked(String key);

    CacheItem getCacheItem(String key);

    void setStatus(String key, CacheItem.CacheState state);

    void setDownloaded(String key, boolean downloaded);

    void setProgress(String key, int progress);
}
