package lanlabex.genesis.app;

final class Audio332392$16 implements ShoutcastInfoTask.ChoiceListener
{
    final AudioItem item;
    final Audio332392 this$0;

    @Override
    public final void onFileResult(String s, int i)
    {
        // Keeps the text only for error codes -3 and -1; other errors are dropped.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(item, shoutcastinfo);
    }

    Audio332392$16(Audio332392 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }
}
