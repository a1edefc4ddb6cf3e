/*
 * Ends a failed lookup on an Audio332440: removes dialog 3, the id the other helpers remove, then
 * shows a long toast.
 */
package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio332440TrackInfoFailure
  implements Runnable
{
  final Audio332440 activity;

  Audio332440TrackInfoFailure(Audio332440 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
