/*
 * Holds one playlist track's title, description, URL, type and tag details, and moves it through
 * JSON, parcels and the player. The Type decides how AudioService opens the track: from assets,
 * from a download, or from the network. Items are compared by type and URL, not by title, and a
 * shared EMPTY item stands for no track.
 */
package lanlabex.genesis.app;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    /**
     * How a track is reached. The names are the values of the screens' track type arrays.
     */
    public enum Type
    {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream");

        /**
         * The lower-case text used in JSON; parcels store the enum name instead.
         */
        final String value;

        Type(String value)
        {
            this.value = value;
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /**
         * An unknown or empty value is taken as an asset for a plain file name and as a remote
         * file for a URL.
         */
        static Type fromValue(String value, String url)
        {
            for (Type t : values())
            {
                // Matching ignores case and surrounding spaces, so ' Stream ' gives STREAM.
                if (t.value.equalsIgnoreCase(value == null ? "" : value.trim()))
                {
                    return t;
                }
            }
            return (url != null && url.contains("://")) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String url;
    public Type type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String title, String description, String url, Type type)
    {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /**
     * The shared item that stands for no track. Compare with it by reference.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    public boolean isRemote()
    {
        // True for both REMOTE and STREAM, while only REMOTE is downloadable.
        return type != Type.ASSET;
    }

    public boolean isDownloadable()
    {
        return type == Type.REMOTE;
    }

    /**
     * Two items are the same track when they have the same type and URL.
     */
    public boolean isSameAs(AudioItem other)
    {
        // The title is ignored, and an item with a null URL matches nothing, not even itself.
        return other != null && type == other.type && url != null && url.equals(other.url);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b)
    {
        // A null first item gives false; isSameAs handles a null second item.
        return a != null && a.isSameAs(b);
    }

    JSONObject toJson() throws JSONException
    {
        return new JSONObject()
                .put("title", title)
                .put("description", description)
                .put("url", url)
                .put("type", type.value)
                .put("artist", artist)
                .put("album", album)
                .put("year", year);
    }

    static AudioItem fromJson(JSONObject o)
    {
        // optString reads missing fields as empty text.
        String url = o.optString("url");
        // The URL is passed along so that an unknown type can still be told apart by the URL's
        // form.
        AudioItem item = new AudioItem(o.optString("title"), o.optString("description"), url,
                Type.fromValue(o.optString("type"), url));
        item.artist = o.optString("artist");
        item.album = o.optString("album");
        item.year = o.optString("year");
        return item;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must match the read order in createFromParcel.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        // Written by enum name, because createFromParcel reads it back with Type.valueOf.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
