/*
 * Opens an Audio332440's track info dialog, id 2, for one item with only its title and
 * description, after removing dialog 3.
 */
package lanlabex.genesis.app;

final class Audio332440TrackInfoFallback
  implements Runnable
{
  final Audio332440 activity;
  final AudioItem item;

  Audio332440TrackInfoFallback(Audio332440 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This shows the same dialog as Audio332440TrackInfoLoadedCallback but without track details.
    // Only the item's title and description are set.
    activity.removeDialog(3);
    activity.metadataTask = null;
    // metadataTask and pendingTrackInfoItem are cleared so neither refers to this lookup.
    activity.pendingTrackInfoItem = null;
    // Cancelling first ensures only one meta timer runs at a time.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Set to 0 so the earlier item's scroll position is not reused.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
