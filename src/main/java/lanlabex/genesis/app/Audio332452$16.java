package lanlabex.genesis.app;

final class Audio332452$16 implements ShoutcastInfoTask.ChoiceListener {
	final Audio332452 activity;
	final AudioItem item;

	Audio332452$16(final Audio332452 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFileResult(String html, int code) {
		// Only the codes -3 and -1 keep the text
		switch (code) {
		case -3:
		case -1:
			// This replaces any text stored earlier, including with null.
			activity.lastBadHtml = html;
			break;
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
