/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It calls
 * copyToSharedStorage, which picks the public folder by type and reads the sound through open. It
 * then inserts a media store row that points at the copy and carries the kind flags, and sets the
 * new row as the default. Every outcome, success or failure, is answered with a local broadcast
 * that carries the type and the DEFAULT category, so receivers must filter on that category.
 */
package lanlabex.genesis.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound
 * (4): copies it, an asset of AUDIO_FOLDER or a downloaded remote file, to shared storage, adds
 * it to the media store as that kind of sound and makes it the default. Answers RINGTONE_SET or
 * ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix of every extra and action name this service reads and sends; senders and receivers
     * must build their strings with the same prefix.
     */
    private static final String PREFIX = "lanlabex.genesis.app.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the type is the ringtone one.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try
        {
            // The copy is made first because the media store row is keyed by the copied file's
            // absolute path.
            File file = copyToSharedStorage(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // For types 1, 2 and 4 exactly one of the three flags is true; any other type sets
            // none of them and is still copied to the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null uri means the insert gave no row; throwing routes this to the same ERROR
            // answer as a failed copy.
            if (uri == null)
            {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "URI", uri.toString())
                    .putExtra(PREFIX + "MESSAGE", getString(R.string.ringtone_set, item.title));
        }
        catch (IOException | RuntimeException e)
        {
            // IO failures and runtime exceptions from any step end here, and the answer then
            // carries no URI extra.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE",
                    getString(R.string.unable_to_set_ringtone, item.title));
        }
        // Both answers carry the type, so a receiver can tell which default was meant.
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException
    {
        // Notification sounds go to Notifications, alarms to Alarms, and every other type to
        // Ringtones.
        String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The result of mkdirs is not checked; a folder that cannot be made shows up as an
        // exception from FileOutputStream.
        dir.mkdirs();
        // The file name is the url after its last slash, e.g. "sounds/bell.ogg" gives "bell.ogg";
        // a url without a slash gives lastIndexOf -1, so substring(0) uses it whole. An existing
        // file of that name is overwritten.
        File target = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target))
        {
            byte[] buffer = new byte[16384];
            // Copies until read returns -1 at the end of the stream; try-with-resources closes
            // both streams even when a write throws.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    /**
     * An asset, or the downloaded file of a remote track; a remote track that is not downloaded
     * cannot be set.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // The asset path is relative to the folder when one is given; a null or empty folder
            // means the url is already the path from the asset root.
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
        }
        // A remote track is read from the file that AudioCacheMap reports for its url; null means
        // there is none to copy.
        String path = AudioCacheMap.downloadedFile(item.url);
        if (path != null)
        {
            return new FileInputStream(path);
        }
        throw new IOException("Not downloaded: " + item.url);
    }
}
