package lanlabex.genesis.app;

import android.content.DialogInterface;

/**
 * Forwards one item's dialog choice and audio result back to the activity.
 */
final class TrackChoiceCallback implements ShoutcastInfoTask.ChoiceListener {
    final Audio332447 activity;
    final AudioItem item;

    TrackChoiceCallback(Audio332447 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // Only the neutral and positive buttons select a value.
    @Override
    public final void onFileResult(String value, int which) {
        // The negative button and list taps leave lastBadHtml unchanged.
        if ((which != DialogInterface.BUTTON_NEUTRAL)
                && (which != DialogInterface.BUTTON_POSITIVE)) {
            return;
        }
        activity.lastBadHtml = value;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo result) {
        activity.showTrackInfo(item, result);
    }
}
