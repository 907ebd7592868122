package com.peldador.kicauburungkutilangribut;

final class Audio485666$17
implements TrackInfoCallback {
    final Audio485666 activity;
    final AudioItem audioItem;

    Audio485666$17(Audio485666 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog(3) and all the field updates come before showDialog(2), which creates or
        // prepares the dialog synchronously.
        this.activity.removeDialog(3);
        Audio485666.access$5300(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null trackInfo leaves artist, album and year as empty strings, never null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared, and the title and description always come from
        // audioItem.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio485666.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio485666.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
