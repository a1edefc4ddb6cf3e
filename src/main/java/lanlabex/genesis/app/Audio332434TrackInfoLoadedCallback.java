/*
 * Runs when a track info lookup for one item on an Audio332434 finishes, whether or not it found
 * data.
 */
package lanlabex.genesis.app;

/**
 * Fills the activity's track info fields for one item from a lookup result, then shows the
 * track info dialog.
 */
final class Audio332434TrackInfoLoadedCallback implements TrackInfoCallback {
  private final Audio332434 audio;
  private final AudioItem item;

  Audio332434TrackInfoLoadedCallback(Audio332434 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(Audio332434.DIALOG_GETTING_TRACK_INFO);
    // The finished task and its item are released before the fields change.
    audio.trackInfoTask = null;
    audio.pendingTrackItem = null;
    audio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year so values from an earlier item are not shown.
    if(trackInfo != null) {
      // Copied as given; null fields inside a non-null result stay null.
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Always cleared, because this path has no Shoutcast data.
    audio.trackInfoShoutcast = "";
    // The description comes from the item in both branches.
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    // Opened only after every field is set, showingTrackInfo included.
    audio.showDialog(Audio332434.DIALOG_TRACK_INFO);
  }
}
