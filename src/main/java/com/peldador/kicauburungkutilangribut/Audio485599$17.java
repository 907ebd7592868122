package com.peldador.kicauburungkutilangribut;

final class Audio485599$17
    implements MetadataCallback
{
    final Audio485599 this$0;
    final AudioItem item;

    @Override
    public final void onTrackMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this$0.removeDialog(3);

        Audio485599.clearTrackInfo(this$0);
        // Fill in the Track Information
        this$0.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            // With no metadata these become empty, so the views do not show a previous track's
            // values.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio485599.refreshTrackInfoViews(this$0);

        // Popup the Track Info Dialog
        this$0.showingTrackInfo = true;
        Audio485599.updateTrackInfoDisplay(this$0);
        this$0.showDialog(2);
    }

    Audio485599$17(Audio485599 this$addy, AudioItem _pitem)
    {
        this$0 = this$addy;
        item = _pitem;
    }
}
