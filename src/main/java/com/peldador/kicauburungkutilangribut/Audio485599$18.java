package com.peldador.kicauburungkutilangribut;

final class Audio485599$18
    implements Runnable
{
    final Audio485599 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);

        Audio485599.clearTrackInfo(this$0);
        // Here the display is updated before the fields are filled. The metadata path updates it
        // after.
        Audio485599.updateTrackInfoDisplay(this$0);
        // Fill in the Track Information with the item's title and description only
        this$0.trackInfoTitle = item.title;
        // Only the title and description come from the item; the metadata fields stay blank.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio485599.refreshTrackInfoViews(this$0);
        // Popup the Track Info Dialog
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio485599$18(Audio485599 this$addy, AudioItem _pitem)
    {
        this$0 = this$addy;
        item = _pitem;
    }
}
