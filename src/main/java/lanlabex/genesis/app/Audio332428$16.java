package lanlabex.genesis.app;

final class Audio332428$16 implements ShoutcastInfoTask.ChoiceListener
{
	final AudioItem item;
	final Audio332428 owner;

	Audio332428$16( Audio332428 audio, AudioItem audioItem )
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onFileResult( String text, int button )
	{
		// -1, -2 and -3 match DialogInterface BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL.
		// Positive and neutral keep the text; negative changes nothing.
		switch( button )
		{
		case -1:
		case -3:
			this.owner.lastBadHtml = text;
		case -2:
		}
	}

	@Override
	public final void onTrackInfoLoaded( ShoutcastInfo shoutcastInfo )
	{
		this.owner.showTrackInfo( this.item, shoutcastInfo );
	}
}
