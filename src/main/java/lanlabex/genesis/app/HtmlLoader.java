package lanlabex.genesis.app;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track over HTTP.
 */
public class HtmlLoader extends TrackInfoTask<String>
{
    public HtmlLoader(AudioUtils.MetadataCallback callback)
    {
        super(callback);
    }

    @Override
    protected void load(String url) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(url, new HashMap<String, String>());
            loadedItem = AudioUtils.readTags(retriever, AudioItem.Type.REMOTE);
        }
        finally
        {
            retriever.release();
        }
    }
}
