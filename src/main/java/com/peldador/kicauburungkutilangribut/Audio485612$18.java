package com.peldador.kicauburungkutilangribut;

final class Audio485612$18
    implements Runnable {
        final Audio485612 audio;
        final AudioItem item;

        Audio485612$18(Audio485612 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

    /**
     * Shows only the item's title and description. Every other field is blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoViews();
        audio.refreshTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before showDialog, as in the metadata callback.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }


}
