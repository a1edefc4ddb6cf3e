package lanlabex.genesis.app;

import android.media.MediaMetadataRetriever;

/**
 * Track info look-ups shared by the screens.
 */
public final class AudioUtils
{
    /**
     * Hears the result of a track info look-up: the item with the tags read from its file, or
     * the status of its stream server. A failed look-up gives a null item and
     * ShoutcastInfo.empty().
     */
    public interface MetadataCallback
    {
        void onMetadataLoaded(AudioItem loadedItem, ShoutcastInfo info);
    }

    private AudioUtils()
    {
    }

    /**
     * An item with the title, artist, album and year tags of the retriever's file, each ""
     * when missing.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, AudioItem.Type type)
    {
        AudioItem tagged = new AudioItem(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), "", "", type);
        tagged.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tagged.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tagged.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tagged;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }
}
