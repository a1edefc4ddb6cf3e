package lanlabex.genesis.app;

final class Audio332392$17 implements TrackInfoCallback
{
    final AudioItem item;
    final Audio332392 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked rather than kept from a previous
        // item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared. showingTrackInfo is set before dialog 2 is shown.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio332392$17(Audio332392 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }
}
