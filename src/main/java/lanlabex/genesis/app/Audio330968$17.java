package lanlabex.genesis.app;

final class Audio330968$17 implements TrackInfoCallback {
    final Audio330968 this$0;
    final AudioItem item;

    Audio330968$17(Audio330968 audio330968, AudioItem item)
    {
    	this$0 = audio330968;
        this.item = item;
    }

    /**
     * Clears old track info before filling it, and a null trackInfo gives empty artist, album and
     * year. showingTrackInfo is set last, and dialog 2 opens after it.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
