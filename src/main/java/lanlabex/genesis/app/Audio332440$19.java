package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio332440$19
  implements Runnable
{
  final Audio332440 this$0;

  Audio332440$19(Audio332440 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
