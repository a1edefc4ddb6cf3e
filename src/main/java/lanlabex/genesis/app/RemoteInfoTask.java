/*
 * Reads a track's tags from a URL with MediaMetadataRetriever and hands them to a callback through
 * the inherited readTags and deliver.
 */
package lanlabex.genesis.app;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track over HTTP.
 */
public class RemoteInfoTask extends TrackInfoTask<String, String[]>
{
    private final Callback callback;

    public RemoteInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected String[] load(String url) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The empty map adds no extra request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        deliver(callback, tags);
    }
}
