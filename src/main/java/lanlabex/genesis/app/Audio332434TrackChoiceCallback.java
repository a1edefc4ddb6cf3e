/*
 * Keeps lastBadHtml in step with the Shoutcast dialog's buttons for one item on an Audio332434.
 */
package lanlabex.genesis.app;

import android.content.DialogInterface;

/**
 * Hands the dialog's HTML and Shoutcast results back to the activity for one item.
 */
final class Audio332434TrackChoiceCallback implements ShoutcastInfoTask.ChoiceListener {
  private final Audio332434 audio;
  private final AudioItem item;

  Audio332434TrackChoiceCallback(Audio332434 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onFileResult(String html, int which) {
    switch(which) {
    // The empty neutral block falls through into the positive case, so both buttons store the
    // html; the positive block then falls into the empty default.
    case DialogInterface.BUTTON_NEUTRAL: {
    }
    case DialogInterface.BUTTON_POSITIVE: {
      audio.lastBadHtml = html;
    }
    default: {
    }
    }
  }

  @Override
  public final void onTrackInfoLoaded(ShoutcastInfo info) {
    // Forwards the info together with the item this listener was made for.
    audio.showTrackInfo(item, info);
  }
}
