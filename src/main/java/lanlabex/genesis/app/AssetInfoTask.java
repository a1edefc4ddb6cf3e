/*
 * Reads an asset track's tags: load points a MediaMetadataRetriever at the asset's byte range and
 * returns the result of readTags, and onPostExecute passes the tags to the callback through
 * deliver.
 */
package lanlabex.genesis.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final Callback callback;

    public AssetInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected String[] load(AssetFileDescriptor afd) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally
        {
            // In finally, so the descriptor is closed even when setDataSource throws.
            afd.close();
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        deliver(callback, tags);
    }
}
