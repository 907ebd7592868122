package com.peldador.kicauburungkutilangribut;

final class Audio485599$16 implements StreamMetadataFetcher.DialogListener
{
    final Audio485599 this$0;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(StreamMetadata streamMetadata)
    {
        Audio485599.showTrackInfo(this$0, item, streamMetadata);
    }

    /**
     * Any code other than -3 or -1 returns without touching lastBadHtml. The loop body always
     * returns, so the loop acts as an if.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the response text
        while(i != -3 && i != -1)
            return;
        this$0.lastBadHtml = s;
    }

    Audio485599$16(Audio485599 this$addy, AudioItem _pitem)
    {
        this$0 = this$addy;
        item = _pitem;
    }
}
