package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio332434$19 implements Runnable {
  private final Audio332434 audio;

  Audio332434$19(Audio332434 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dialog 3 is removed first. Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
