/*
 * Ties one AudioItem to an Audio332440 so a Shoutcast lookup reports back to that screen.
 */
package lanlabex.genesis.app;

import android.content.DialogInterface;

final class Audio332440TrackChoiceCallback implements ShoutcastInfoTask.ChoiceListener
{
  final Audio332440 activity;
  final AudioItem item;

  Audio332440TrackChoiceCallback(Audio332440 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onFileResult(String html, int code)
  {
    // Only the neutral and positive buttons record the HTML; every other code is ignored.
    if (code != DialogInterface.BUTTON_NEUTRAL && code != DialogInterface.BUTTON_POSITIVE)
      return;
    // Replaces any earlier text, even with null.
    activity.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfoLoaded(ShoutcastInfo info)
  {
    // The item captured at construction goes along with the info.
    activity.showTrackInfo(item, info);
  }
}
