/*
 * Deletes the given paths off the main thread and reports on the main thread whether every delete
 * succeeded.
 */
package lanlabex.genesis.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onResult(boolean result);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            // The non-short-circuit &= still tries every path after a failure; with no paths the
            // result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // With a null listener the result is dropped.
        if (listener != null)
        {
            listener.onResult(result);
        }
    }
}
