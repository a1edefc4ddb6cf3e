package lanlabex.genesis.app;

final class Audio332440$16 implements ShoutcastInfoTask.ChoiceListener
{
  final Audio332440 this$0;
  final AudioItem val$item;

  Audio332440$16(Audio332440 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onFileResult(String html, int code)
  {
    // Only codes -3 and -1 record the HTML; every other error code is ignored.
    if (code != -3 && code != -1)
      return;
    this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfoLoaded(ShoutcastInfo info)
  {
    this.this$0.showTrackInfo(this.val$item, info);
  }
}
