/*
 * Saves the in-memory cache map registered under a file name to the app's private file of that
 * name, and reports SAVED or ERROR by local broadcast. It also provides write, startForeground and
 * the EXTRA prefix that AudioCacheLoader and AudioCacheUpdater use.
 */
package lanlabex.genesis.app;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files, and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * The prefix of every extra name that the three cache services read and send.
     */
    static final String EXTRA = "lanlabex.genesis.app.extra.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must go to the foreground at once.
     */
    static void startForeground(Service service)
    {
        // Every caller uses the same notification id, so the saver and the updater show a single
        // notification.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_downloading))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    static void write(Service service, String filename, AudioCacheMap map) throws IOException, JSONException
    {
        // MODE_PRIVATE replaces any earlier content, and the whole map is written as one JSON
        // string.
        try (OutputStream out = service.openFileOutput(filename, MODE_PRIVATE))
        {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on every start, before the intent is queued for onHandleIntent.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // Without a registered map, the file is left untouched and the reply is ERROR.
        if (map != null)
        {
            try
            {
                write(this, filename, map);
                result = "SAVED";
            }
            catch (IOException | JSONException e)
            {
                e.printStackTrace();
            }
        }
        // Unlike the loader and the updater, only the file name is passed back.
        Intent done = new Intent("lanlabex.genesis.app.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
