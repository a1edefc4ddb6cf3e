/*
 * Reads the external storage state anew on each call, so two calls can disagree. Reading needs the
 * state to be mounted or mounted read-only; writing needs it to be mounted.
 */
package lanlabex.genesis.app;

import android.os.Environment;

/**
 * Whether the shared storage that downloads go to can be read and written now.
 */
public final class StorageState
{
    private StorageState()
    {
    }

    public static boolean isReadable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
