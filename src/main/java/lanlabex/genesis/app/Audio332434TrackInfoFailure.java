/*
 * Ends a failed track info lookup on an Audio332434 with a long toast; the task, the pending item
 * and the track fields keep their values.
 */
package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio332434TrackInfoFailure implements Runnable {
  private final Audio332434 audio;

  Audio332434TrackInfoFailure(Audio332434 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio332434.DIALOG_GETTING_TRACK_INFO);
    // The waiting dialog is removed first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
