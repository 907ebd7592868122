package com.peldador.kicauburungkutilangribut;

final class Audio485584$17 implements TrackInfoCallback {
    final Audio485584 audio;
    final AudioItem item;

    Audio485584$17(Audio485584 audio485584, AudioItem audioItem) {
        this.audio = audio485584;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio485584.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track do not show.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio485584.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio485584.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
