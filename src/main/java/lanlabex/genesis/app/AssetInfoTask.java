package lanlabex.genesis.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(AudioUtils.MetadataCallback callback)
    {
        super(callback);
    }

    @Override
    protected void load(AssetFileDescriptor afd) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            loadedItem = AudioUtils.readTags(retriever, AudioItem.Type.ASSET);
        }
        finally
        {
            retriever.release();
            afd.close();
        }
    }
}
