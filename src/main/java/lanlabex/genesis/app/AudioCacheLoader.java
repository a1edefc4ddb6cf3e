/*
 * Loads one cache index file on the service's worker thread and hands the parsed map to
 * AudioCacheService. It reports the outcome as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. AudioCacheUpdater also uses read when no map is registered under the
 * name.
 */
package lanlabex.genesis.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache index FILENAME from the app's private files, registers its map with
 * AudioCacheService under that name, and answers LOADED, FILE_NOT_FOUND or ERROR, passing
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * The whole file is gathered in 8 KB chunks and decoded only at the end, so a UTF-8 character
     * split across two chunks stays whole.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        try (InputStream in = context.openFileInput(filename))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA + "FILENAME");
        String result;
        try
        {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | RuntimeException e)
        {
            // RuntimeException also ends up here, for example the IllegalArgumentException that
            // CacheState.valueOf throws for an unknown state name.
            e.printStackTrace();
            result = "ERROR";
        }
        // All of the request's extras, FILENAME included, go back on the reply, so a receiver can
        // match the reply to its request.
        Intent done = new Intent("lanlabex.genesis.app.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
