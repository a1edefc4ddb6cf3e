/*
 * Ties one AudioItem to an Audio330968 so a Shoutcast lookup can report back to that screen.
 */
package lanlabex.genesis.app;

import android.content.DialogInterface;

/**
 * Stores the returned html in lastBadHtml only for the positive and neutral buttons; other codes
 * are ignored. Loaded track info goes to showTrackInfo.
 */
final class Audio330968TrackChoiceCallback implements ShoutcastInfoTask.ChoiceListener {
    final Audio330968 activity;
    final AudioItem item;

    Audio330968TrackChoiceCallback(Audio330968 audio330968, AudioItem item)
    {
        this.activity = audio330968;
        this.item = item;
    }

    @Override
    public final void onFileResult(String html, int resultCode)
    {
        // For example, BUTTON_NEGATIVE reaches default and returns, leaving lastBadHtml unchanged;
        // a positive or neutral result replaces it, even with null.
        switch(resultCode)
        {
            default:
                return;

            case DialogInterface.BUTTON_POSITIVE: 
            case DialogInterface.BUTTON_NEUTRAL: 
                activity.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo info)
    {
        // Uses the item captured at construction, so the info belongs to the item the lookup began
        // with.
        activity.showTrackInfo(item, info);
    }
}
