/*
 * Fills an Audio332428's track info from a lookup result for one item, then opens the track info
 * dialog with Audio332452's dialog ids.
 */
package lanlabex.genesis.app;

final class Audio332428TrackInfoLoadedCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Audio332428 owner;

	Audio332428TrackInfoLoadedCallback( Audio332428 audio, AudioItem audioItem )
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		// The waiting dialog is removed before any field changes.
		this.owner.removeDialog( Audio332452.DLG_PROGRESS );
		
		// The finished task and its item are released first.
		this.owner.trackInfoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		
		// With no track info, artist, album and year become empty, so values from an earlier item
		// never remain.
		if( trackInfo != null ) {
			// Copied unchanged, including any null fields of a non-null result.
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		// The description always comes from the item.
		this.owner.trackInfoDescription = this.item.description;
		
		// State is saved before showingTrackInfo is set and the track info dialog is shown.
		this.owner.trackInfoScrollY = 0;
		
		this.owner.showingTrackInfo = true;
		
		
		this.owner.showDialog( Audio332452.DLG_TRACK_INFO );
	}
}
