package lanlabex.genesis.app;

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

    // Only the neutral (-3) and positive (-1) buttons select a value.
    @Override
    public final void onFileResult(String value, int which) {
        // The negative button (-2) and list taps leave lastBadHtml unchanged.
        if ((which != -3) && (which != -1)) {
            return;
        }
        activity.lastBadHtml = value;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo result) {
        activity.showTrackInfo(item, result);
    }
}
