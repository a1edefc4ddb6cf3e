package lanlabex.genesis.app;

final class Audio332440$18
  implements Runnable
{
  final Audio332440 this$0;
  final AudioItem val$item;

  Audio332440$18(Audio332440 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // This shows the same dialog as Audio332440$17 but without track details. Only the item's
    // title and description are set.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.pendingTrackInfoItem = null;
    // Cancelling first ensures only one meta timer runs at a time.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
