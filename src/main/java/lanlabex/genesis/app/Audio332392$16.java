package lanlabex.genesis.app;

final class Audio332392$16 implements ChoiceDialogs.ChoiceListener
{
    final AudioItem item;
    final Audio332392 this$0;

    @Override
    public final void onError(String s, int i)
    {
        // Keeps the text only for error codes -3 and -1; other errors are dropped.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        Audio332392.access$3300(this$0, item, shoutcastinfo);
    }

    Audio332392$16(Audio332392 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }
}
