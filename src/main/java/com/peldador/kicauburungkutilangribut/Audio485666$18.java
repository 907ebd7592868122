package com.peldador.kicauburungkutilangribut;

final class Audio485666$18
implements Runnable {
    final Audio485666 activity;
    final AudioItem audioItem;

    Audio485666$18(Audio485666 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Sets the same fields as the track-info callback but without track data. Only the title
        // and description come from audioItem, and the rest are empty strings.
        this.activity.removeDialog(3);
        Audio485666.access$5300(this.activity);
        Audio485666.access$5500(this.activity);
        // All fields are set before showDialog(2), which creates or prepares the dialog
        // synchronously.
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio485666.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
