/*
 * Turns a track info lookup result for one item into Audio332440's track info dialog, id 2, after
 * removing dialog 3.
 */
package lanlabex.genesis.app;

final class Audio332440TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio332440 activity;
  final AudioItem item;

  Audio332440TrackInfoLoadedCallback(Audio332440 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The waiting dialog is removed before the track info dialog is shown with the new details.
    activity.removeDialog(3);
    // The finished task and its item are released before the fields change.
    activity.metadataTask = null;
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = item.title;
    // A null trackInfo still shows the dialog, with blank artist, album and year.
    if (trackInfo != null)
    {
      // Copied as given; for example, artist "X" with a null year stores "X" and null.
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast text is cleared here and filled in later while the meta timer runs.
    activity.trackInfoShoutcast = "";
    // The description always comes from the item.
    activity.trackInfoDescription = item.description;
    // Set to 0 so the earlier item's scroll position is not reused.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // The timer is restarted only after the fields and view are refreshed.
    activity.showDialog(2);
  }
}
