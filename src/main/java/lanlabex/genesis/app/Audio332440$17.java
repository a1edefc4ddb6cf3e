package lanlabex.genesis.app;

final class Audio332440$17 implements TrackInfoCallback
{
  final Audio332440 this$0;
  final AudioItem val$item;

  Audio332440$17(Audio332440 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new details.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null trackInfo still shows the dialog, with blank artist, album and year.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast text is cleared here and filled in later while the meta timer runs.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    // The timer is restarted only after the fields and view are refreshed.
    this.this$0.showDialog(2);
  }
}
