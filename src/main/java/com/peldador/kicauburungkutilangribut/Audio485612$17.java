package com.peldador.kicauburungkutilangribut;

final class Audio485612$17
    implements com.peldador.kicauburungkutilangribut.MetadataCallback {
        final Audio485612 audio;
        final AudioItem item;

        Audio485612$17(Audio485612 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

    /**
     * Fills the track info fields and shows dialog 2 after removing dialog 3.
     */
    @Override
    public final void onMetadata(com.peldador.kicauburungkutilangribut.TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.resetTrackInfoViews();
        audio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are shown blank.
        if(metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, because this path sets no Shoutcast value.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before the dialog is refreshed and shown.
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDialog();
        audio.showDialog(2);
    }


}
