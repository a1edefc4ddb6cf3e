package lanlabex.genesis.app;

final class Audio332452$16 implements ChoiceDialogs.ChoiceListener {
	final Audio332452 activity;
	final AudioItem item;

	Audio332452$16(final Audio332452 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(String html, int code) {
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
	public final void onChoice(ShoutcastInfo info) {
		// The item captured when the listener was created is passed along with the info.
		activity.handleShoutcastInfo(item, info);
	}
}
