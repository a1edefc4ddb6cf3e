package lanlabex.genesis.app;

/**
 * Shows track info for an item using only its own title and description, with every lookup field
 * blank.
 */
final class Audio332434TrackInfoFallback implements Runnable {
  private final Audio332434 audio;
  private final AudioItem item;

  Audio332434TrackInfoFallback(Audio332434 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before dialog 2 is shown, as in the lookup path.
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingTrackItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
