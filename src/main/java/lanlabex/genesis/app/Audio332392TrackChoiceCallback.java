/*
 * Ties one AudioItem to an Audio332392 so a Shoutcast lookup's results reach that screen.
 */
package lanlabex.genesis.app;

import android.content.DialogInterface;

final class Audio332392TrackChoiceCallback implements ShoutcastInfoTask.ChoiceListener
{
    final AudioItem item;
    final Audio332392 activity;

    @Override
    public final void onFileResult(String html, int code)
    {
        // Keeps the text only for the neutral and positive buttons; other codes are dropped.
        if(code == DialogInterface.BUTTON_NEUTRAL || code == DialogInterface.BUTTON_POSITIVE)
            activity.lastBadHtml = html;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        // Passes the item from construction, keeping the info attached to the item the lookup was
        // started for.
        activity.showTrackInfo(item, shoutcastinfo);
    }

    Audio332392TrackChoiceCallback(Audio332392 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
