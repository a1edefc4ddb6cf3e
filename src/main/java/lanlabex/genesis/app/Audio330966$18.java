package lanlabex.genesis.app;

final class Audio330966$18 implements Runnable {
    final Audio330966 this$0;
    final AudioItem item;

    Audio330966$18(Audio330966 audio330966, AudioItem item)
    {
    	this$0 = audio330966;
        this.item = item;
    }

    /**
     * Shows only the item's own title and description.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
