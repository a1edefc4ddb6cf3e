/*
 * Ties one AudioItem to an Audio332452 so a Shoutcast lookup's file result and track info reach
 * that screen.
 */
package lanlabex.genesis.app;

import android.content.DialogInterface;

final class Audio332452TrackChoiceCallback implements ShoutcastInfoTask.ChoiceListener {
	final Audio332452 activity;
	final AudioItem item;

	Audio332452TrackChoiceCallback(final Audio332452 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFileResult(String html, int code) {
		// Only the neutral and positive buttons keep the text
		switch (code) {
		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_POSITIVE:
			// This replaces any text stored earlier, including with null.
			activity.lastBadHtml = html;
			break;
		// Negative and any other code leave lastBadHtml as it was.
		default:
			break;
		}
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo info) {
		// The item captured when the listener was created is passed along with the info.
		activity.showTrackInfo(item, info);
	}
}
