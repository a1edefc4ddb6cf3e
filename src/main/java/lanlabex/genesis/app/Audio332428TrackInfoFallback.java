/*
 * Opens an Audio332428's track info dialog for one item using only its title and description, with
 * Audio332452's dialog ids.
 */
package lanlabex.genesis.app;

final class Audio332428TrackInfoFallback implements Runnable
{
	final AudioItem item;
	final Audio332428 owner;

	Audio332428TrackInfoFallback( Audio332428 audio, AudioItem audioItem )
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same result as a track-info callback with null info. Artist, album and year are cleared
		// so earlier values do not show.
		this.owner.removeDialog( Audio332452.DLG_PROGRESS );
		
		// Clearing the task and the pending item leaves no lookup attached to the screen.
		this.owner.trackInfoTask = null;
		this.owner.pendingItem = null;
		
		
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		// Set to 0 so the dialog does not reuse the earlier item's scroll position.
		this.owner.trackInfoScrollY = 0;
		
		this.owner.showingTrackInfo = true;
		
		this.owner.showDialog( Audio332452.DLG_TRACK_INFO );
	}
}
