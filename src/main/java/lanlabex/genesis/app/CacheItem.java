/*
 * A plain mutable record of one track's cache state, file path, completion flag and playback
 * position.
 */
package lanlabex.genesis.app;

/**
 * What the download cache knows of one track, keyed by its URL.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, PAUSED, STOPPED, STREAMING
    }

    /**
     * Every untracked key gets this one instance, so callers must not write its fields.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file at filePath holds the whole track. */
    public boolean downloaded;
    public String filePath = "";
    /** Playback position in milliseconds. */
    public int progress;

    /** The shared item for a key the cache does not track. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
