package lanlabex.genesis.app;

final class Audio332392$18
    implements Runnable
{
    final AudioItem item;
    final Audio332392 this$0;

    @Override
    public final void run()
    {
        // Shows the item's own title and description with every other track field blank.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before dialog 2 is shown, as in the callback path.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio332392$18(Audio332392 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }
}
