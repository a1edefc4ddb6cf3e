/*
 * Runs on an Audio332434 to open the track info dialog without lookup data. The result matches the
 * loaded callback when its result is null.
 */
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
    // The waiting dialog is removed before the track info dialog is shown, as in the lookup path.
    audio.removeDialog(Audio332434.DIALOG_GETTING_TRACK_INFO);
    audio.trackInfoTask = null;
    // The task and the pending item are cleared, as in the loaded callback.
    audio.pendingTrackItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Set to 0 so the earlier item's scroll position is not reused.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(Audio332434.DIALOG_TRACK_INFO);
  }
}
