/*
 * Build-time cache switches read through static getters; changing a constant changes cache
 * behaviour with no runtime setting.
 */
package lanlabex.genesis.app;

/**
 * The app's download cache settings, fixed when the app is built.
 */
public final class CacheSettings
{
    /** Tracks may be downloaded for offline play. */
    private static final boolean CACHE_ENABLED = true;
    /** Queued downloads start by themselves when a screen syncs its cache states. */
    private static final boolean AUTO_DOWNLOAD = false;

    /**
     * Private so the class is never instantiated.
     */
    private CacheSettings()
    {
    }

    public static boolean isCacheEnabled()
    {
        return CACHE_ENABLED;
    }

    public static boolean isAutoDownloadEnabled()
    {
        return AUTO_DOWNLOAD;
    }
}
