package lanlabex.genesis.app;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it to its callback on the main thread,
 * unless it was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void>
{
    private final AudioUtils.MetadataCallback callback;
    /** The item with its tags, or null when the look-up read none. */
    protected AudioItem loadedItem;
    protected ShoutcastInfo info = ShoutcastInfo.empty();

    protected TrackInfoTask(AudioUtils.MetadataCallback callback)
    {
        this.callback = callback;
    }

    /** Sets loadedItem or info; a failure leaves them as they are. */
    protected abstract void load(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final Void doInBackground(P... sources)
    {
        try
        {
            load(sources[0]);
        }
        catch (Exception e)
        {
            loadedItem = null;
            info = ShoutcastInfo.empty();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        if (callback != null)
        {
            callback.onMetadataLoaded(loadedItem, info);
        }
    }
}
