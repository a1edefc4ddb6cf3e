/*
 * Ties one AudioItem to an Audio332428 so a Shoutcast lookup reports back to that screen.
 */
package lanlabex.genesis.app;

import android.content.DialogInterface;

final class Audio332428TrackChoiceCallback implements ShoutcastInfoTask.ChoiceListener
{
	final AudioItem item;
	final Audio332428 owner;

	Audio332428TrackChoiceCallback( Audio332428 audio, AudioItem audioItem )
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onFileResult( String text, int button )
	{
		// Positive and neutral keep the text; negative changes nothing.
		switch( button )
		{
		case DialogInterface.BUTTON_POSITIVE:
		case DialogInterface.BUTTON_NEUTRAL:
			// With no break, control falls into the empty negative case, so nothing else runs; any
			// other code matches no case.
			this.owner.lastBadHtml = text;
		case DialogInterface.BUTTON_NEGATIVE:
		}
	}

	@Override
	public final void onTrackInfoLoaded( ShoutcastInfo shoutcastInfo )
	{
		this.owner.showTrackInfo( this.item, shoutcastInfo );
	}
}
