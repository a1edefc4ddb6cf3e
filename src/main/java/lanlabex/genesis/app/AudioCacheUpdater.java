/*
 * Marks one track as downloaded in a named cache index and saves that index at once, then reports
 * SAVED or ERROR by local broadcast with all the request's extras. It works on the map registered
 * in AudioCacheService when there is one, and otherwise on a copy read from the file, so an index
 * that is not loaded still gets the change.
 */
package lanlabex.genesis.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache index
 * AUDIO_CACHE_FILENAME, which is not the current one, and answers SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String extra = AudioCacheSaver.EXTRA;
        String filename = intent.getStringExtra(extra + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(extra + "KEY");
        String path = intent.getStringExtra(extra + "PATH");
        String result = "ERROR";
        // Any other action gets an ERROR reply and changes nothing.
        if ("lanlabex.genesis.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheLoader.read(this, filename);
                    }
                    catch (FileNotFoundException e)
                    {
                        // A missing file starts a new, empty index, which the write below creates.
                        map = new AudioCacheMap(null);
                    }
                }
                // setPath comes first, so an older file at a different path for the key is deleted
                // before the entry is marked DOWNLOADED; setState then notifies the map's status
                // listener if it has one.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
            catch (IOException | JSONException e)
            {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("lanlabex.genesis.app.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
