package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio332392$19
    implements Runnable
{
    final Audio332392 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio332392$19(Audio332392 activity)
    {
        this$0 = activity;
    }
}
