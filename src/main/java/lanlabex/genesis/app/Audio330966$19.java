package lanlabex.genesis.app;

import android.widget.Toast;

final class Audio330966$19 implements Runnable {
    final Audio330966 this$0;

    Audio330966$19(Audio330966 audio330966)
    {
    	this$0 = audio330966;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the failure is reported.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
