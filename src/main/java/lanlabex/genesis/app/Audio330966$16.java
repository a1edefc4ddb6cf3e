package lanlabex.genesis.app;

/**
 * Stores the returned html in lastBadHtml only for codes -1 and -3; other codes are ignored. Loaded
 * track info goes to showTrackInfo.
 */
final class Audio330966$16 implements ShoutcastInfoTask.ChoiceListener {
    final Audio330966 this$0;
    final AudioItem item;

    Audio330966$16(Audio330966 audio330966, AudioItem item)
    {
        this$0 = audio330966;
        this.item = item;
    }

    @Override
    public final void onFileResult(String html, int resultCode)
    {
        switch(resultCode)
        {
            default:
                return;

            case -1: 
            case -3: 
                this$0.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo info)
    {
        this$0.showTrackInfo(item, info);
    }
}
